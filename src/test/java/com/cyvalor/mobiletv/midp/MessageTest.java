/*
 * Tests the server notice, the alert queue and the update offer, each on a fresh phone started
 * with its own switches in the data file and stopped after the test. showAlert sends each notice
 * through one queue: a type 14 notice becomes an Alert screen, and a type 10 notice a modal dialog
 * drawn on the main canvas. While either is showing, later notices wait and come out in the order
 * they went in. The update test follows the Yes answer through platformRequest to the MIDlet's
 * exit.
 */
package com.cyvalor.mobiletv.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Jobs 10 (server message, alert queue) and 11 (update offer). */
public class MessageTest {
    static final String APP = "com.cyvalor.mobiletv.midp.MobiiliTV", CANVAS = "com.cyvalor.mobiletv.midp.PlayerCanvas";
    Emulator phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** Starts on a copy of the data file with these switches on ("KEY" as written, "KEY=value") and the master subscription paid. */
    void start(String... on) throws Exception {
        // The file is written before the phone starts, so the login already sees these switches.
        Emulator.data("target/MessageTest.txt", on);
        phone = Emulator.start("target/MessageTest.txt", Emulator.MASTER);
    }

    Object main() {
        return phone.get(APP, "mainCanvas");
    }

    String alertText() {
        return ((Alert) phone.current()).getString();
    }

    void waitForRows() {
        // This waits for no dialog on screen, since a dialog leaves the main canvas current.
        Emulator.waitFor(() -> phone.current() == main() && phone.get(CANVAS, "items") != null && !(Boolean) phone.get(CANVAS, "dialogVisible"), 15000);
    }

    @Test
    public void serverMessageShowsModalDialogAndOkReturnsToList() throws Exception {
        start("MESSAGE");
        // With the MESSAGE switch, login shows the server's notice as a dialog within 10 seconds.
        Emulator.waitFor(() -> (Boolean) phone.get(CANVAS, "dialogVisible"), 10000);
        assertTrue((Boolean) phone.get(CANVAS, "dialogModal"));
        assertEquals(10, phone.get(APP, "currentAlertType"));
        assertEquals("Tiedote", phone.get(CANVAS, "dialogTitle"));
        assertTrue(((String) phone.get(CANVAS, "dialogText")).startsWith("Palvelussa on huoltokatko"));
        // The dialog is drawn on the main canvas, not as a separate screen.
        assertSame(main(), phone.current());
        phone.command("OK");
        waitForRows(); // the login goes on to the channel list once the dialog is closed
        assertNull(phone.get(CANVAS, "dialogText"));
    }

    @Test
    public void alertsQueueFirstInFirstOutOneAtATimeAndModalDialogHoldsQueue() throws Exception {
        start();
        waitForRows();
        phone.call(APP, "showAlert", 14, "", "N1", false);
        // N2 is queued behind N1 while N1's Alert is showing, so its dialog appears only after OK.
        phone.call(APP, "showAlert", 10, "T2", "X2", false); // the Alert on screen holds it
        assertEquals("N1", alertText());
        phone.command("OK");
        Emulator.waitFor(() -> phone.current() == main(), 5000);
        assertEquals("X2", phone.get(CANVAS, "dialogText"));
        phone.call(APP, "showAlert", 14, "", "N3", false); // the modal dialog holds them
        phone.call(APP, "showAlert", 14, "", "N4", false);
        // The pause gives an Alert shown too early time to appear before the check that main is
        // still current.
        Thread.sleep(300);
        assertSame(main(), phone.current());
        for (String next : new String[] { "N3", "N4" }) {
            // a paint in progress: the display event thread is busy when OK is chosen
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            });
            // OK is chosen while the event thread is still in the sleep; the next queued notice
            // must still come up as an Alert, with the dialog hidden.
            phone.command("OK");
            Emulator.waitFor(() -> phone.current() instanceof Alert, 5000);
            assertEquals(next, alertText());
            assertFalse((Boolean) phone.get(CANVAS, "dialogVisible"));
        }
        phone.command("OK");
        waitForRows(); // the screen under the alerts comes back
        // The queue is empty after the last OK.
        assertTrue((Boolean) phone.call(APP, "isAlertStackEmpty"));
    }

    @Test
    public void updateOfferYesOpensInstallUrlAndExits() throws Exception {
        List<String> messages = new Vector<>();
        // Catches platformRequest's message, as in LinkPageTest.
        Message.addListener((level, title, text, t) -> messages.add(text));
        start("UPDATE");
        Emulator.waitFor(() -> phone.current() instanceof Alert, 10000);
        // Type 6 is the update offer's query.
        assertEquals(6, phone.get(APP, "currentAlertType"));
        assertEquals("Uusi versio 9.9.9 on saatavilla. Päivitetäänkö nyt?", alertText());
        phone.command("Kyllä");
        Emulator.waitFor(() -> messages.toString().contains("/asennus/MobiiliTV.jad"), 5000);
        assertNull(phone.get(APP, "instance")); // destroyApp has run
    }
}
