package com.cyvalor.mobiletv.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: the actions popup of a row: open, left/right, run an action, back. */
public class PopupTest {
    private static final String PC = "com.cyvalor.mobiletv.midp.PlayerCanvas", ML = "com.cyvalor.mobiletv.midp.MediaLinkItem";
    private static final int HOME = 0x01, GUIDE = 0x02, DETAILS = 0x04, SUBSCRIBE = 0x08, PLAY = 0x10;
    private static Emulator phone;

    @BeforeClass
    public static void start() {
        phone = Emulator.start();
        Emulator.waitFor(() -> phone.current() instanceof Alert, 15000); // the master subscription query (type 4)
        phone.command("Ei");
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    private static Object link(int id) {
        return ((Hashtable<?, ?>) phone.get("com.cyvalor.mobiletv.midp.RequestProcessor", "links")).get(id);
    }

    private static Object selected() {
        return ((Vector<?>) phone.get(PC, "items")).get((Integer) phone.get(PC, "selectedIndex"));
    }

    private static boolean popup() {
        return (Boolean) phone.get(PC, "rotatingMenu") && (Boolean) phone.get(ML, "popupVisible");
    }

    /** Back to the root list, into folder 10 unless 0, then down to the row of the link. */
    private static void select(int folder, int id) {
        while (popup() || phone.get(PC, "savedItems") != null || phone.get(PC, "folder") != phone.get(PC, "rootItem"))
            phone.command("Takaisin");
        if (folder != 0) {
            while (selected() != link(folder))
                phone.press("DOWN");
            phone.press("SELECT");
        }
        while (selected() != link(id))
            phone.press("DOWN");
    }

    /** The action the popup shows selected, once painted: the field getLastAction returns. */
    private static int action(String key) {
        phone.press(key);
        phone.screen();
        return (Integer) phone.get(ML, "lastAction");
    }

    @Test
    public void actionsFollowTheLinkAndStopAtTheEnds() {
        select(10, 11); // live channel with a guide and a home page
        assertEquals(PLAY, action("SELECT"));
        assertTrue(popup());
        assertEquals(GUIDE, action("RIGHT"));
        assertEquals(HOME, action("RIGHT"));
        assertEquals(HOME, action("RIGHT"));
        assertEquals(GUIDE, action("LEFT"));
        assertEquals(PLAY, action("LEFT"));
        assertEquals(PLAY, action("LEFT"));
        phone.command("Takaisin");
        assertFalse((Boolean) phone.get(PC, "rotatingMenu"));
        assertFalse((Boolean) phone.get(ML, "popupVisible"));
        assertSame(link(10), phone.get(PC, "folder")); // Back closed only the popup

        select(10, 14); // paid channel: subscribe instead of play
        assertEquals(SUBSCRIBE, action("SELECT"));
        assertEquals(GUIDE, action("RIGHT"));
        assertEquals(GUIDE, action("RIGHT"));

        select(0, 21); // info link: details only
        assertEquals(DETAILS, action("SELECT"));
        assertEquals(DETAILS, action("RIGHT"));
    }
}
