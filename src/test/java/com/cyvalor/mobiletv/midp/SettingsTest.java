/*
 * Each test starts a fresh emulator, declines the master subscription query and waits for the main
 * canvas rows, then works the Settings list and About view with commands and keys. painted renders
 * the main canvas into an off-screen 240 by 320 image and collects the strings it draws, so a test
 * can check the text on screen. The stored settings record is read and written through
 * RequestProcessor.saveRecord, and loadSettings turns it into settingsVersion and the debug and
 * sound flags.
 */
package com.cyvalor.mobiletv.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/** Job 15: the Settings list (connection type) and the About view. */
public class SettingsTest {
    static final String APP = "com.cyvalor.mobiletv.midp.MobiiliTV", CANVAS = "com.cyvalor.mobiletv.midp.PlayerCanvas",
            RP = "com.cyvalor.mobiletv.midp.RequestProcessor", NOTICE = "Ei sopivaa laatua";
    Emulator phone;

    @Before
    public void start() {
        phone = Emulator.start(); // stubs/tvserver.txt: no master subscription, so the query comes first
        // Waits for alert type 4 itself, not just any alert.
        Emulator.waitFor(() -> phone.get(APP, "currentAlertType").equals(4), 15000);
        phone.command("Ei");
        Emulator.waitFor(() -> phone.current() == main() && phone.get(CANVAS, "items") != null, 15000);
    }

    @After
    public void stop() {
        phone.stop();
    }

    Object main() {
        return phone.get(APP, "mainCanvas");
    }

    List settings() {
        phone.command("Asetukset");
        Emulator.waitFor(() -> phone.current() instanceof List, 5000);
        return (List) phone.current();
    }

    void choose(String... keys) {
        for (String key : keys)
            phone.press(key);
        // Selecting closes the list, so the wait ends when the main canvas is back.
        Emulator.waitFor(() -> phone.current() == main(), 5000);
    }

    /** The texts the main canvas draws now, joined by spaces. */
    String painted() {
        Vector<String> drawn = new Vector<>();
        Graphics2D g2 = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB).createGraphics();
        g2.setClip(0, 0, 240, 320);
        // J2SEDisplayGraphics wraps the AWT graphics as an LCDUI Graphics; only drawString is
        // overridden to record text, all else draws into the image.
        Graphics g = new J2SEDisplayGraphics(g2, null) {
            @Override
            public void drawString(String s, int x, int y, int anchor) {
                drawn.add(s);
            }
        };
        // paint runs on the display thread, like a real repaint.
        phone.onUi(() -> phone.call(main(), "paint", g));
        // Runs of whitespace, line breaks included, become one space, so contains can match a
        // phrase split across drawn strings.
        return String.join(" ", drawn).replaceAll("\\s+", " ");
    }

    @Test
    public void settingsListSavesConnectionTypeAndRowsFollowIt() {
        assertFalse(painted().contains(NOTICE));
        assertEquals(0, settings().getSelectedIndex()); // Automaattinen
        // Three DOWNs from Automaattinen reach row 3, GPRS.
        choose("DOWN", "DOWN", "DOWN", "SELECT"); // GPRS
        assertEquals(3, phone.get(APP, "settingsVersion"));
        // saveRecord with null returns the stored record: version 3, then the debug and sound
        // bytes, 0 and 1.
        assertArrayEquals(new byte[] { 3, 0, 1 }, (byte[]) phone.call(RP, "saveRecord", "MOBTV.settings", null, 1));
        assertEquals(30, phone.call(RP, "brLimitForNetwork")); // BR_LIMIT_GPRS
        assertTrue(painted().contains(NOTICE)); // row 30 offers 64 and 128 only
        // The list opens on the saved choice, row 3.
        assertEquals(3, settings().getSelectedIndex());
        choose("UP", "UP", "UP", "SELECT"); // back to Automaattinen
        assertFalse(painted().contains(NOTICE));
    }

    @Test
    public void aboutShowsNameAndVersionAndBackReturns() {
        phone.command("Tietoja");
        assertTrue((Boolean) phone.get(CANVAS, "aboutVisible"));
        assertTrue(painted().contains("MobiiliTV Cyvalor, versio 1.0.0"));
        phone.command("Takaisin");
        assertFalse((Boolean) phone.get(CANVAS, "aboutVisible"));
        // Back shows the list again, which draws Kanavat.
        assertTrue(painted().contains("Kanavat"));
    }

    @Test
    public void settingsRecordRoundTripKeepsVersionForOtherValuesAndFlagsOnlyAtOne() {
        // Record {2,1,0} gives version 2, debug on, sound off; {7,2,1} keeps version 2 since 7 is
        // not taken, debug off since 2 is not 1, sound on.
        byte[][] records = { { 2, 1, 0 }, { 7, 2, 1 } };
        int[] versions = { 2, 2 };
        boolean[] debug = { true, false }, sound = { false, true };
        for (int i = 0; i < records.length; i++) {
            phone.call(RP, "saveRecord", "MOBTV.settings", records[i], 1);
            byte[] back = (byte[]) phone.call(RP, "saveRecord", "MOBTV.settings", null, 1);
            assertArrayEquals(records[i], back);
            // loadSettings reads settingsData, so the read-back bytes are put there first.
            phone.set(APP, "settingsData", back);
            phone.call(APP, "loadSettings");
            assertEquals(versions[i], phone.get(APP, "settingsVersion"));
            assertEquals(debug[i], phone.get(APP, "isDebugEnabled"));
            assertEquals(sound[i], phone.get(APP, "isSoundEnabled"));
        }
    }
}
