package nl.lormetix.magicremotecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start here, where Robolectric is its host: opens the real MainActivity as the phone's
 * launcher does, with the controller's address (-Daddress) as the launching Intent's extra, taps the
 * views named in -Dtaps (layout ids, comma separated) one after another, lets the app run about two
 * seconds after each tap, and prints the screen after the opening and after each tap.
 * Not a test: the plain test run leaves it out. README.md has the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = open(System.getProperty("address", "ws://127.0.0.1:8081"));
        print(activity, "opened");
        // An empty -Dtaps splits into one empty id, and ",," yields empty ids too; the isEmpty
        // check skips them.
        for (String id : System.getProperty("taps", "").split(",")) {
            if (!id.isEmpty()) {
                tap(activity, id);
                // The condition never holds, so this idles for the full two seconds and lets
                // socket replies reach the screen.
                run(2000, () -> false);
                print(activity, "after " + id);
            }
        }
    }

    static MainActivity open(String address) {
        return launch(address).get();
    }

    /** Opens the app as open() does, keeping Robolectric's hold on its lifecycle. */
    static ActivityController<MainActivity> launch(String address) {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("address", address)).setup();
    }

    static View view(MainActivity activity, String id) {
        // An id name missing from the layout gives 0 from getIdentifier, and then no view is
        // found.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    static void tap(MainActivity activity, String id) {
        view(activity, id).performClick();
    }

    static String text(MainActivity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    static boolean shown(MainActivity activity, String id) {
        return view(activity, id).getVisibility() == View.VISIBLE;
    }

    /** Idles the main looper, where the app's socket threads post to, until done holds or ms have passed. */
    static void run(long ms, BooleanSupplier done) throws InterruptedException {
        // Sleeps before each idle so socket threads have time to post. The condition is checked
        // only after idling, so even ms 0 idles once.
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    private static void print(MainActivity activity, String when) {
        System.out.println("== " + when);
        System.out.println("output: " + text(activity, "output").trim().replace("\n", " | "));
        System.out.println("asked speed: " + text(activity, "askedSpeed") + ", actual speed: " + text(activity, "actualSpeed"));
        String[][] parts = {{"btn_connect", "connect button"}, {"textWifi", "Wi-Fi hint"}, {"btn_motorOn", "controls"},
                {"askedSpeed", "speeds"}, {"imgAllClear", "all-clear image"}, {"imgEmergencyStop", "emergency-stop image"}};
        StringBuilder shown = new StringBuilder("shown:");
        StringBuilder hidden = new StringBuilder("hidden:");
        for (String[] part : parts) {
            (shown(activity, part[0]) ? shown : hidden).append(' ').append(part[1]).append(';');
        }
        System.out.println(shown + " " + hidden);
    }
}
