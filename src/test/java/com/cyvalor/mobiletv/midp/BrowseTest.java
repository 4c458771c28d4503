package com.cyvalor.mobiletv.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: browsing the link tree by keys and commands; rows with logos, texts and badges. */
public class BrowseTest {
    private static final String PC = "com.cyvalor.mobiletv.midp.PlayerCanvas", RP = "com.cyvalor.mobiletv.midp.RequestProcessor";
    private static Emulator phone;

    @BeforeClass
    public static void start() throws Exception {
        // stubs/tvserver.txt with folder 10 last in the root (ORDER 5), so that going back up has a row to select.
        String data = new String(Files.readAllBytes(Paths.get("stubs/tvserver.txt")), StandardCharsets.UTF_8);
        Files.write(Paths.get("target/browse-tvserver.txt"), data.replace("PARENT_ID=0\nORDER=1\n", "PARENT_ID=0\nORDER=5\n").getBytes(StandardCharsets.UTF_8));
        phone = Emulator.start("target/browse-tvserver.txt");
        Emulator.waitFor(() -> phone.current() instanceof Alert, 15000); // the master subscription query (type 4)
        phone.command("Ei");
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    private static Object link(int id) {
        return ((Hashtable<?, ?>) phone.get(RP, "links")).get(id);
    }

    private static int[] rows() {
        return ((Vector<?>) phone.get(PC, "items")).stream().mapToInt(l -> (Integer) phone.get(l, "channelIndex")).toArray();
    }

    private static int selected() {
        return rows()[(Integer) phone.get(PC, "selectedIndex")];
    }

    private static int[] titleBar() {
        BufferedImage screen = phone.screen();
        return screen.getRGB(0, 22, 176, 20, null, 0, 176); // the default device shows the canvas 22 px down
    }

    private static Image icon(int provider, int index) {
        Object set = ((Hashtable<?, ?>) phone.get(RP, "providers")).get(provider);
        return (Image) phone.get(((Vector<?>) phone.get(set, "items")).get(index), "image"); // what getImage returns, read as a field since it is polled
    }

    /** Back up to the root, then down to the row of this link. */
    private static void rootAt(int id) {
        while (phone.get(PC, "folder") != phone.get(PC, "rootItem"))
            phone.command("Takaisin");
        while (selected() != id)
            phone.press("DOWN");
    }

    @Test
    public void movesOpensFolderAndGoesBack() {
        rootAt(20);
        assertArrayEquals(new int[] { 20, 21, 30, 10 }, rows()); // PARENT_ID 0 by ORDER
        int[] rootTitle = titleBar();
        phone.press("DOWN");
        assertEquals(21, selected());
        phone.press("UP");
        phone.press("UP"); // round the top to the last row
        assertEquals(10, selected());
        phone.press("SELECT");
        assertArrayEquals(new int[] { 11, 12, 13, 14, 15 }, rows());
        assertEquals(11, selected());
        assertSame(link(10), phone.get(PC, "folder"));
        assertFalse(Arrays.equals(rootTitle, titleBar())); // "Kanavat" instead of the MIDlet name
        phone.command("Takaisin");
        assertArrayEquals(new int[] { 20, 21, 30, 10 }, rows());
        assertEquals(10, selected());
        assertTrue(Arrays.equals(rootTitle, titleBar()));
    }

    @Test
    public void rowsShowLogosTextsAndBadges() {
        rootAt(10);
        phone.press("SELECT");
        phone.screen();
        // Both providers' icon files came from the server (GetIconsFile) and fill their icon sets.
        Emulator.waitFor(() -> icon(1, 1) != null && icon(2, 3) != null, 15000);
        assertEquals(40, icon(2, 1).getWidth());
        int[] logo = new int[1];
        icon(1, 1).getRGB(logo, 0, 1, 0, 0, 1, 1);
        assertEquals(logo[0] & 0xFFFFFF, phone.screen().getRGB(5, 22 + 20 + 5) & 0xFFFFFF); // link 11's logo in the first row
        String[] texts = (String[]) phone.call(link(15), "getTexts");
        assertEquals("Pohjoinen HD", texts[0]);
        assertEquals("Vain nopeille 3G-yhteyksille", texts[1]); // DESC of a link without a TV guide
        texts = (String[]) phone.call(link(11), "getTexts"); // its guide day is not loaded yet
        assertEquals(phone.call("com.cyvalor.mobiletv.midp.Localizer", "getString", "MEDIALINK_EPGNOTAVAILABLE"), texts[1]);
        for (int i = 0; i < 3; i++)
            phone.press("DOWN");
        assertEquals(14, selected());
        phone.screen();
        assertTrue((Boolean) phone.get(link(14), "hasPrimaryBadge"));
        assertTrue((Boolean) phone.get(link(14), "hasSecondaryBadge"));
        assertFalse((Boolean) phone.get(link(13), "hasPrimaryBadge"));
        assertFalse((Boolean) phone.get(link(13), "hasSecondaryBadge"));
        // The icon file stored after parsing, in record store I_2 with the set's ICONS_CHKSUM.
        assertNotNull(phone.call(RP, "saveRecord", "I_2", null, 2));
        byte[] version = (byte[]) phone.call(RP, "saveRecord", "I_2", null, 1);
        assertEquals(phone.get(((Hashtable<?, ?>) phone.get(RP, "providers")).get(2), "timestamp"), ByteBuffer.wrap(version).getLong());
    }
}
