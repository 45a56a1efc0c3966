package nl.lormetix.magicremotecontrol;

import static nl.lormetix.magicremotecontrol.Start.open;
import static nl.lormetix.magicremotecontrol.Start.shown;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] CONTROLS = {"btn_motorOn", "btn_motorOff", "btn_noodstop", "btn_noNoodstop",
            "btn_scaleToggle", "imgbtn_speedUp", "imgbtn_speedDown", "labelAskedSpeed", "askedSpeed",
            "labelActualSpeed", "actualSpeed"};

    private MainActivity app;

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
}
