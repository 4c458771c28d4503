/*
 * Starts one Emulator for the whole class and stops it afterwards. The test waits for the MIDlet's
 * mainCanvas to be set and shown as the current screen, then waits for RequestProcessor's links
 * table to fill, and checks the title of the link under key 10.
 */
package com.cyvalor.mobiletv.midp;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the MIDlet starts, shows its main canvas and loads the channel list from the server. */
public class StartTest {
    private static Emulator phone;

    @BeforeClass
    public static void start() {
        phone = Emulator.start();
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    @Test
    public void showsMainCanvasAndLoadsLinksFromServer() {
        String app = "com.cyvalor.mobiletv.midp.MobiiliTV";
        // The null check comes first because while mainCanvas is unset and nothing is current,
        // both sides are null and the equality alone would already pass.
        Emulator.waitFor(() -> phone.get(app, "mainCanvas") != null && phone.current() == phone.get(app, "mainCanvas"), 10000);
        Emulator.waitFor(() -> !((Hashtable<?, ?>) phone.get("com.cyvalor.mobiletv.midp.RequestProcessor", "links")).isEmpty(), 15000);
        Object link = ((Hashtable<?, ?>) phone.get("com.cyvalor.mobiletv.midp.RequestProcessor", "links")).get(10);
        assertEquals("Kanavat", phone.get(link, "title")); // [LINK] LINK_ID=10 in stubs/tvserver.txt
    }
}
