package nl.lormetix.magicremotecontrol;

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

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import controller.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] CONTROLS = {"btn_motorOn", "btn_motorOff", "btn_noodstop", "btn_noNoodstop",
            "btn_scaleToggle", "imgbtn_speedUp", "imgbtn_speedDown", "labelAskedSpeed", "askedSpeed",
            "labelActualSpeed", "actualSpeed"};

    private ControllerStandIn controller;
    private MainActivity app;

    @After
    public void stopController() throws Exception {
        if (controller != null) {
            controller.stop();
        }
    }

    private void connect(String address) throws InterruptedException {
        app = open(address);
        tap(app, "btn_connect");
    }

    private void connect() throws Exception {
        controller = new ControllerStandIn(0);
        connect(controller.url());
        await("<< NO NOODSTOP");
    }

    private void await(String line) throws InterruptedException {
        run(5000, () -> text(app, "output").contains(line));
        assertThat(text(app, "output"), containsString(line));
    }

    private void awaitShown(String id) throws InterruptedException {
        run(5000, () -> shown(app, id));
        assertTrue(id, shown(app, id));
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
        awaitShown("imgAllClear");
        assertFalse(shown(app, "imgEmergencyStop"));
        assertEquals("0", text(app, "actualSpeed"));
    }

    @Test
    public void connectWithNothingListeningShowsTheErrorOnTheConnectScreen() throws Exception {
        int port;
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
    public void theControllerClosingBringsBackTheConnectScreen() throws Exception {
        connect();
        controller.stop();
        controller = null;
        await("Closing : 1001 / controller stopped");
        run(500, () -> false);
        assertConnectScreen();
    }
}
