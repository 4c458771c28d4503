/*
 * Checks ImageData against the icon file shipped in the resources: isValid on the whole file and
 * on copies with single bytes changed, parseImages on its records, and applyAlpha between a colour
 * image and a gray mask. One phone is started for the class only to call ImageData's static
 * methods. The file bytes are read once, and each test works on clones or on fresh parses.
 */
package com.cyvalor.mobiletv.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ImageData on the bundled icon file: the offset table check, image records, alpha masks. */
public class IconFileTest {
    private static final String ID = "com.cyvalor.mobiletv.midp.ImageData";
    private static Emulator phone;
    private static byte[] icons;

    @BeforeClass
    public static void start() throws Exception {
        phone = Emulator.start();
        icons = Files.readAllBytes(Paths.get("src/main/resources/mobiletv.icons"));
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    /**
     * phone.call runs the named static method inside the emulator, and the result comes back
     * boxed.
     */
    private static boolean valid(byte[] data) {
        return (Boolean) phone.call(ID, "isValid", data);
    }

    private static Vector<?> images() {
        return (Vector<?>) phone.call(ID, "parseImages", icons, null);
    }

    /**
     * getRGB reads one ARGB pixel, with the alpha in the top byte.
     */
    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    @Test
    public void isValidChecksTheOffsetTable() {
        assertTrue(valid(icons));
        assertFalse(valid(Arrays.copyOf(icons, icons.length - 4))); // truncated
        // The table offset is stored little-endian in header bytes 16..19; for example, bytes 0x10
        // 0x02 0x00 0x00 give 0x0210 = 528.
        int table = icons[16] & 0xFF | (icons[17] & 0xFF) << 8 | (icons[18] & 0xFF) << 16 | (icons[19] & 0xFF) << 24;
        byte[] altered = icons.clone();
        altered[table]++; // one image more than the table holds
        assertFalse(valid(altered));
        altered = icons.clone();
        altered[table + 4]++; // the first record no longer right after the 20-byte header
        assertFalse(valid(altered));
        altered = icons.clone();
        // A top byte of 0x7F makes the offset at least 0x7F000000, far past the file's length.
        altered[19] = 0x7F; // table offset beyond the data
        assertFalse(valid(altered));
    }

    @Test
    public void parseImagesFillsSizesAndPixels() {
        Vector<?> images = images();
        // The file holds 64 records; records 63, 42 and 20 are used below.
        assertEquals(64, images.size());
        Object logo = images.get(63); // 24 bits, 40x34, bytes b, g, r
        assertEquals(40, phone.get(logo, "width"));
        assertEquals(34, phone.get(logo, "height"));
        assertEquals(0xFF7D7DA3, pixel((Image) phone.call(logo, "getImage"), 39, 33));
        Object mask = images.get(42); // 8-bit gray 128, 8x8
        assertEquals(8, phone.get(mask, "width"));
        assertEquals(8, phone.get(mask, "height"));
        assertEquals(8, phone.get(mask, "bitDepth"));
        assertEquals(false, phone.get(mask, "indexed"));
        // Gray 128 is 0x80 in each of r, g and b, with alpha 0xFF.
        assertEquals(0xFF808080, pixel((Image) phone.call(mask, "getImage"), 7, 7));
    }

    @Test
    public void applyAlphaCombinesAMaskOfTheSameSize() {
        Vector<?> images = images();
        Image scrim = (Image) phone.call(images.get(20), "applyAlpha", images.get(42)); // as paintScrim does
        // The mask's gray 128 becomes alpha 0x80 over image 20's colour.
        assertEquals(0x803C7CC4, pixel(scrim, 3, 3));
        Object logo = images.get(63);
        Image plain = (Image) phone.call(logo, "getImage");
        // A mask of another size is not applied: applyAlpha returns the very Image that getImage
        // gave.
        assertSame(plain, phone.call(logo, "applyAlpha", images.get(42))); // 40x34 under an 8x8 mask stays as it is
        assertEquals(0xFF7D7DA3, pixel(plain, 0, 0));
    }
}
