package nl.lormetix.magicremotecontrol;

import static nl.lormetix.magicremotecontrol.Start.launch;
import static nl.lormetix.magicremotecontrol.Start.open;
import static nl.lormetix.magicremotecontrol.Start.run;
import static nl.lormetix.magicremotecontrol.Start.shown;
import static nl.lormetix.magicremotecontrol.Start.tap;
import static nl.lormetix.magicremotecontrol.Start.text;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import controller.ControllerStandIn;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Views hidden on the connect screen and shown once connected; both screen checks loop over
     * all of them.
     */
    private static final String[] CONTROLS = {"btn_motorOn", "btn_motorOff", "btn_noodstop", "btn_noNoodstop",
            "btn_scaleToggle", "imgbtn_speedUp", "imgbtn_speedDown", "labelAskedSpeed", "askedSpeed",
            "labelActualSpeed", "actualSpeed"};

    private ControllerStandIn controller;
    private ActivityController<MainActivity> screen;
    private MainActivity app;

    @After
    public void stopController() throws Exception {
        if (controller != null) {
            controller.stop();
        }
    }

    private void connect(String address) {
        screen = launch(address);
        app = screen.get();
        tap(app, "btn_connect");
    }

    /**
     * Port 0 binds a free port; the method returns only once "<< NO NOODSTOP" is in the output, so
     * every test starts after that first exchange.
     */
    private void connect() throws Exception {
        controller = new ControllerStandIn(0);
        connect(controller.url());
        await("<< NO NOODSTOP");
    }

    /**
     * run() ends quietly on timeout, so this assert is what fails the test, with the whole output
     * in the message.
     */
    private void await(String line) throws InterruptedException {
        run(5000, () -> text(app, "output").contains(line));
        assertThat(text(app, "output"), containsString(line));
    }

    private void awaitShown(String id) throws InterruptedException {
        run(5000, () -> shown(app, id));
        assertTrue(id, shown(app, id));
    }

    /** Live poll timer threads; the count never drops below the threads of polls left running. */
    private static long pollThreads() {
        // Counts across the whole JVM, so callers compare with a count taken before connecting
        // rather than with zero.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /**
     * At most, not equal, since unrelated Timer threads may end while waiting.
     */
    private static void awaitPollThreadsAtMost(long count) throws InterruptedException {
        run(5000, () -> pollThreads() <= count);
        assertTrue(pollThreads() <= count);
    }

    private void assertConnectScreen() {
        assertTrue(shown(app, "btn_connect") && shown(app, "textWifi"));
        for (String id : CONTROLS) {
            assertFalse(id, shown(app, id));
        }
        assertFalse(shown(app, "imgAllClear") || shown(app, "imgEmergencyStop"));
    }

    @Test
    public void opensOnTheConnectScreen() {
        // Only opens the screen; connect is never tapped.
        app = open("ws://127.0.0.1:1");
        assertConnectScreen();
    }

    @Test
    public void connectShowsTheControlsClearsTheEmergencyStopAndPolls() throws Exception {
        connect();
        assertThat(text(app, "output"), containsString(">> NO NOODSTOP"));
        for (String id : CONTROLS) {
            assertTrue(id, shown(app, id));
        }
        assertFalse(shown(app, "btn_connect") || shown(app, "textWifi"));
        // The all-clear image is waited for because it follows a poll answer, not the connect
        // itself.
        awaitShown("imgAllClear");
        assertFalse(shown(app, "imgEmergencyStop"));
        assertEquals("0", text(app, "actualSpeed"));
    }

    @Test
    public void connectWithNothingListeningShowsTheErrorOnTheConnectScreen() throws Exception {
        int port;
        // The socket is closed before connecting, so nothing listens on that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        connect("ws://127.0.0.1:" + port);
        await("Error : ");
        assertConnectScreen();
    }

    @Test
    public void theControllersTextFrameShowsAsReceiving() throws Exception {
        connect();
        await("Receiving : motor off, speed 0, noodstop off");
    }

    @Test
    public void theControllerClosingBringsBackTheConnectScreenStopsThePollAndReconnectPollsAgain() throws Exception {
        long before = pollThreads();
        connect();
        controller.stop();
        await("Closing : 1001 / controller stopped");
        awaitShown("btn_connect");
        assertConnectScreen();
        awaitPollThreadsAtMost(before);

        controller = new ControllerStandIn(0);
        app.setIntent(new Intent().putExtra("address", controller.url()));
        tap(app, "btn_connect");
        awaitShown("imgAllClear");
    }

    @Test
    public void destroyingTheActivityStopsThePoll() throws Exception {
        long before = pollThreads();
        connect();
        // The controller kept by launch() drives the activity through pause, stop and destroy.
        screen.pause().stop().destroy();
        awaitPollThreadsAtMost(before);
    }

    @Test
    public void framesShorterThanFourBytesAreIgnored() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                // The three-byte frame comes first, so seeing the full frame's result with no
                // "Error" shows the short one was skipped.
                webSocket.send(ByteString.of((byte) 1, (byte) 6, (byte) 0));
                webSocket.send(ByteString.decodeHex("01060001000119CA"));
            }
        }));
        try {
            // MockWebServer hands out an http URL; the scheme is swapped to ws.
            connect(server.url("/").toString().replace("http", "ws"));
            await("<< MOTOR ON");
            assertFalse(text(app, "output").contains("Error"));
            assertTrue(shown(app, "btn_motorOn"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void motorOnAndOff() throws Exception {
        connect();
        tap(app, "btn_motorOn");
        await("<< MOTOR ON");
        assertThat(text(app, "output"), containsString(">> MOTOR ON"));
        tap(app, "btn_motorOff");
        await("<< MOTOR OFF");
        assertThat(text(app, "output"), containsString(">> MOTOR OFF"));
    }

    @Test
    public void emergencyStopShowsAfterThePollAndClears() throws Exception {
        connect();
        awaitShown("imgAllClear");
        tap(app, "btn_noodstop");
        await("<< NOODSTOP");
        assertThat(text(app, "output"), containsString(">> NOODSTOP"));
        awaitShown("imgEmergencyStop");
        assertFalse(shown(app, "imgAllClear"));
        tap(app, "btn_noNoodstop");
        await("<< NO NOODSTOP");
        assertThat(text(app, "output"), containsString(">> NO NOODSTOP"));
        awaitShown("imgAllClear");
        assertFalse(shown(app, "imgEmergencyStop"));
    }

    @Test
    public void speedStepsByATenthOrByWholeOnes() throws Exception {
        connect();
        tap(app, "imgbtn_speedUp");
        // The asked speed changes on the tap itself, before any reply arrives.
        assertEquals("0.1", text(app, "askedSpeed"));
        await("<< SET SPEED 0.1");
        assertThat(text(app, "output"), containsString(">> SET SPEED 0.1"));
        tap(app, "imgbtn_speedUp");
        tap(app, "imgbtn_speedDown");
        assertEquals("0.1", text(app, "askedSpeed"));
        // Whole steps after the toggle: 0.1 + 1 = 1.1; toggling back gives tenths again: 1.1 + 0.1
        // = 1.2.
        tap(app, "btn_scaleToggle");
        tap(app, "imgbtn_speedUp");
        assertEquals("1.1", text(app, "askedSpeed"));
        await("<< SET SPEED 1.1");
        tap(app, "btn_scaleToggle");
        tap(app, "imgbtn_speedUp");
        assertEquals("1.2", text(app, "askedSpeed"));
    }

    @Test
    public void speedStaysWithinTheBoundsOfItsSteps() throws Exception {
        connect();
        // Up from 0 gives 0.1, and a step down from 0.1 leaves 0.1.
        tap(app, "imgbtn_speedUp");
        tap(app, "imgbtn_speedDown");
        assertEquals("0.1", text(app, "askedSpeed"));
        tap(app, "btn_scaleToggle");
        // Twenty whole steps up from 0.1 stop at 19.1, and twenty down come back to 0.1 without
        // going lower.
        for (int i = 0; i < 20; i++) {
            tap(app, "imgbtn_speedUp");
        }
        assertEquals("19.1", text(app, "askedSpeed"));
        for (int i = 0; i < 20; i++) {
            tap(app, "imgbtn_speedDown");
        }
        assertEquals("0.1", text(app, "askedSpeed"));
    }

    @Test
    public void thePollShowsTheActualSpeedWhileTheMotorRuns() throws Exception {
        connect();
        tap(app, "btn_motorOn");
        tap(app, "imgbtn_speedUp");
        tap(app, "btn_scaleToggle");
        tap(app, "imgbtn_speedUp");
        run(5000, () -> text(app, "actualSpeed").equals("1.1"));
        assertEquals("1.1", text(app, "actualSpeed"));
        tap(app, "btn_motorOff");
        run(5000, () -> text(app, "actualSpeed").equals("0"));
        assertEquals("0", text(app, "actualSpeed"));
    }
}
