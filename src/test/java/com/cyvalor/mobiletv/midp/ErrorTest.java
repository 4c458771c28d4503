/*
 * Runs the MIDlet in an emulator against a local TvServer whose answers come from a switch file,
 * and checks the alert text and type shown for HTTP errors, a refused server and each server
 * STATUS value. Each test writes the switches, starts its own phone and then waits on app fields
 * read through phone.get. The failure cases end in okThenReconnect, which rewrites the file to
 * normal before answering Yes, so the login the reconnect starts must reach a full channel list.
 * stop tears down the phone and, when one was started, the replacement server.
 */
package com.cyvalor.mobiletv.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

import tvserver.TvServer;

/** Job 12: HTTP errors, connection failure, STATUS texts and the reconnect query. */
public class ErrorTest {
    static final String APP = "com.cyvalor.mobiletv.midp.MobiiliTV", CANVAS = "com.cyvalor.mobiletv.midp.PlayerCanvas",
            RP = "com.cyvalor.mobiletv.midp.RequestProcessor", DATA = "target/ErrorTest.txt";
    /**
     * Started anew by each test; stop expects it to be set.
     */
    Emulator phone;
    /**
     * Set only by the connection-failure test, which starts a second server on the freed port; it
     * stays null otherwise, so stop skips it.
     */
    TvServer restarted;

    @After
    public void stop() {
        phone.stop();
        if (restarted != null)
            restarted.stop();
    }

    /** Writes the data file with these switches on ("KEY" as written, "KEY=value"). */
    static void data(String... on) throws Exception {
        Emulator.data(DATA, on);
    }

    /** Waits for an Alert of this type and returns its text. */
    String alert(int type) {
        // Both checks are needed: an Alert is on screen and currentAlertType equals the wanted
        // type, so an earlier alert of another type still showing does not match. The wait fails
        // after 15 seconds.
        Emulator.waitFor(() -> phone.current() instanceof Alert && phone.get(APP, "currentAlertType").equals(type), 15000);
        return ((Alert) phone.current()).getString();
    }

    /** Dismisses the notice (type 14), then answers the reconnect query (15) Yes with the server data now normal. */
    void okThenReconnect() throws Exception {
        phone.command("OK");
        assertEquals("Yhteys katkesi. Yhdistetäänkö uudelleen?", alert(15));
        assertEquals("Yhteys katkaistu", phone.get(CANVAS, "statusMessage"));
        // With no switches the server answers normally again, so the login that Yes starts
        // succeeds.
        data();
        phone.command("Kyllä"); // runs MobiiliTV.login
        waitForRows();
    }

    void waitForRows() {
        // Waiting for busy to go false as well keeps the next step from overlapping a request
        // still running after the list is drawn.
        Emulator.waitFor(() -> phone.current() == phone.get(APP, "mainCanvas") && phone.get(CANVAS, "items") != null && !(Boolean) phone.get(RP, "busy"), 15000);
    }

    @Test
    public void httpErrorAtLoginShowsNoticeThenReconnectQueryWhoseYesLogsIn() throws Exception {
        data("HTTP_STATUS=500");
        phone = Emulator.start(DATA, Emulator.MASTER);
        assertEquals("Tunnistautuminen epäonnistui.", alert(14));
        okThenReconnect();
    }

    @Test
    public void httpStatusTextsCarryTheCodeExcept500() throws Exception {
        data();
        phone = Emulator.start(DATA, Emulator.MASTER);
        waitForRows();
        int[] codes = { 403, 404 }; // 500: httpErrorAtLoginShowsNoticeThenReconnectQueryWhoseYesLogsIn
        String[] texts = { "Pääsy estetty (403).", "Palvelinvirhe (404)." };
        for (int i = 0; i < codes.length; i++) {
            // Calls the status handler directly rather than through a server answer, so only the
            // text for each code is under test.
            phone.call(APP, "showStatusCode", codes[i], false);
            assertEquals(texts[i], alert(14));
            phone.command("OK");
            waitForRows();
        }
    }

    @Test
    public void connectionFailureIsRetriedThenShownWithReconnectQuery() throws Exception {
        data();
        phone = Emulator.start(DATA, Emulator.MASTER);
        waitForRows();
        Thread.sleep(1000); // the rows' icon requests
        // The second wait covers requests started during the sleep.
        waitForRows();
        phone.server.stop();
        // The dead socket binds to the port the app uses, so the app's next connects reach a
        // socket that accepts and closes at once.
        int port = new URI((String) phone.get(APP, "serverUrl")).getPort();
        AtomicInteger tries = new AtomicInteger();
        try (ServerSocket dead = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true)
                    try (Socket s = dead.accept()) {
                        s.setSoLinger(true, 0); // no TIME_WAIT on the port
                        // Each accepted connection is one connect attempt by the app; accept
                        // throws once dead is closed at the end of the try block, and that ends
                        // the thread.
                        tries.incrementAndGet();
                    } catch (IOException closed) {
                        return;
                    }
            }).start();
            // login runs on the UI thread, as a command would run it.
            phone.onUi(() -> phone.call(APP, "login"));
            assertEquals("Yhteysvirhe.", alert(14));
        }
        // At least three attempts show the failure was retried before the error was shown.
        assertTrue(tries.get() >= 3);
        Emulator.waitFor(() -> (restarted = Emulator.server(port, DATA, Emulator.MASTER)) != null, 5000); // dead's port is freed once its accept thread has woken
        okThenReconnect();
    }

    @Test
    public void statusUpdatedAndExpiredShowNoticesAndResetClientDataOtherStatusShownAsItIs() throws Exception {
        String[] statuses = { "UPDATED", "EXPIRED", "Palvelu on suljettu" };
        String[] texts = { "Sisältö on päivittynyt.", "Tilauksesi on päättynyt.", "Palvelu on suljettu" };
        data();
        phone = Emulator.start(DATA, Emulator.MASTER);
        waitForRows();
        for (int i = 0; i < statuses.length; i++) {
            data("GETDATA_STATUS=" + statuses[i]); // every GetData but the full client-data request
            // Kept to tell afterwards whether the links table was replaced.
            Object links = phone.get(RP, "links");
            phone.onUi(() -> phone.call(phone.get(APP, "mainCanvas"), "openDefaultServiceDetails"));
            assertEquals(texts[i], alert(14));
            phone.command("OK");
            waitForRows();
            // For UPDATED and EXPIRED (i = 0 and 1) the table must be a new object; for the plain
            // text (i = 2) it must be the same one.
            assertEquals(i < 2, links != phone.get(RP, "links")); // the data was asked for again
            assertFalse(((Hashtable<?, ?>) phone.get(RP, "links")).isEmpty());
        }
    }
}
