/*
 * Checks the roaming query, idle timeout and exit query, each test in its own emulator started
 * from a data file written by data, with Emulator.MASTER passed as the paid set; stop closes it
 * after the test. The file's keys stand for network headers: NETWORK_ROAMING brings the roaming
 * query, NETWORK_TYPE and FORCE_UNLIMITED_MODE set network and bitrate limit. Tests reach the
 * program's statics by class name, treat requestStage 2 as rows loaded, and call login on the
 * display thread to log in again after rewriting the file.
 */
package com.cyvalor.mobiletv.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

/** Jobs 13 (roaming query), 14 (idle timeout) and 16 (exit query). */
public class SessionTest {
    static final String APP = "com.cyvalor.mobiletv.midp.MobiiliTV", CANVAS = "com.cyvalor.mobiletv.midp.PlayerCanvas",
            RP = "com.cyvalor.mobiletv.midp.RequestProcessor", IDLE = "com.cyvalor.mobiletv.midp.IdleMonitor", DATA = "target/SessionTest.txt";
    /**
     * An instance field: JUnit makes a new test object per test, and each test sets it in start.
     */
    Emulator phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** Writes the data file with these settings ("KEY" as written, "KEY=value"). */
    static void data(String... on) throws Exception {
        Emulator.data(DATA, on);
    }

    void start(String... on) throws Exception {
        data(on);
        phone = Emulator.start(DATA, Emulator.MASTER);
    }

    Object main() {
        return phone.get(APP, "mainCanvas");
    }

    String alert(int type) {
        // Waits up to 15 s for an alert of this exact type, then returns its text.
        Emulator.waitFor(() -> phone.current() instanceof Alert && phone.get(APP, "currentAlertType").equals(type), 15000);
        return ((Alert) phone.current()).getString();
    }

    void waitForRows() {
        // Rows are ready when the main canvas shows, items is set and requestStage reaches 2.
        Emulator.waitFor(() -> phone.current() == main() && phone.get(CANVAS, "items") != null && phone.get(RP, "requestStage").equals(2), 15000);
    }

    void login() {
        // Calls the static login on the display thread, so it reads whatever the data file holds
        // by then.
        phone.onUi(() -> phone.call(APP, "login"));
    }

    int idle() {
        return (Integer) phone.get(IDLE, "idleMillis");
    }

    @Test
    public void roamingQueryAtLoginYesGoesOnNoExits() throws Exception {
        start("NETWORK_ROAMING");
        assertEquals("Olet ulkomailla. Datan käyttö voi olla kallista. Jatketaanko?", alert(0));
        phone.command("Kyllä");
        waitForRows();
        // A second login asks again; No ends the program, seen as instance becoming null.
        login();
        alert(0);
        phone.command("Ei");
        Emulator.waitFor(() -> phone.get(APP, "instance") == null, 5000);
    }

    @Test
    public void networkHeadersDriveTheBitrateLimit() throws Exception {
        start("NETWORK_TYPE=2"); // no roaming header: no query
        waitForRows();
        assertEquals(2, phone.get(RP, "networkType"));
        assertEquals(64, phone.call(RP, "currentBrLimit")); // BR_LIMIT_EDGE
        // The file is rewritten before login, so the next login reads the new headers.
        data("NETWORK_TYPE=1", "FORCE_UNLIMITED_MODE=1");
        login();
        waitForRows();
        assertEquals(384, phone.call(RP, "currentBrLimit")); // UMTS at home, forced: BR_LIMIT_UNLIMITED
        data("NETWORK_TYPE=1", "FORCE_UNLIMITED_MODE=1", "NETWORK_ROAMING");
        login();
        alert(0);
        phone.command("Kyllä");
        waitForRows();
        assertEquals(128, phone.call(RP, "currentBrLimit")); // roaming: BR_LIMIT_UMTS
    }

    @Test
    public void idleTimeoutResetsSessionAndConnectLogsInAgain() throws Exception {
        start();
        waitForRows();
        int frame = (Integer) phone.get(CANVAS, "iconOffset");
        // Waits for iconOffset to change, showing the canvas's timed updates run before idle time
        // is forced.
        Emulator.waitFor(() -> !phone.get(CANVAS, "iconOffset").equals(frame), 3000);
        // idleMillis is pushed up so the timeout comes within the 5 s wait below.
        phone.set(IDLE, "idleMillis", 998000);
        Emulator.waitFor(() -> "Yhteys katkaistu".equals(phone.get(CANVAS, "statusMessage")), 5000);
        // The timeout resets requestStage to 0.
        assertEquals(0, phone.get(RP, "requestStage"));
        // Half a second gives any alert time to appear; the main canvas must still be current.
        Thread.sleep(500);
        assertSame(main(), phone.current()); // no reconnect query
        // Yhdistä logs in again and the rows come back at stage 2.
        phone.command("Yhdistä");
        waitForRows();
    }

    @Test
    public void idleCountsOnlyAtStage2AndNotOnTvCanvas() throws Exception {
        start();
        waitForRows();
        phone.set(RP, "requestStage", 1);
        phone.set(IDLE, "idleMillis", 5000);
        Thread.sleep(1500);
        // At stage 1 idle time is not counted: 5000 is unchanged after 1.5 s.
        assertEquals(5000, idle());
        phone.set(RP, "requestStage", 2);
        phone.call(APP, "switchDisplay", phone.get(APP, "tvCanvas"));
        Thread.sleep(1500);
        // On tvCanvas at stage 2 idle time is reset to 0.
        assertEquals(0, idle());
        phone.call(APP, "switchDisplay", main());
        Thread.sleep(1500);
        // Back on the main canvas it counts again: at least 1000 after 1.5 s.
        assertTrue(idle() >= 1000);
    }

    @Test
    public void exitQueryNoReturnsYesExits() throws Exception {
        start();
        waitForRows();
        phone.command("Poistu");
        assertEquals("Haluatko lopettaa?", alert(3));
        phone.command("Ei");
        waitForRows();
        phone.command("Poistu");
        alert(3);
        phone.command("Kyllä");
        Emulator.waitFor(() -> phone.get(APP, "instance") == null, 5000);
    }
}
