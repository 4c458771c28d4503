// Stand-in for the MobiiliTV icon files (the bundled /mobiletv.icons and the TV server's provider icon
// files), written in the format the client's ImageData.isValid/parseImages read. Images are blank
// placeholders: plain filled rectangles.
package tvserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class IconFile {
  private static final int[] MASKS = {25, 28, 31, 34, 36, 38, 40, 42, 44, 46, 48, 50};

  /**
   * Each image is {width, height, bitDepth, value}: bitDepth 24 fills with the colour 0xRRGGBB,
   * bitDepth 8 (non-indexed) with the gray value. Widths must be multiples of 4 (the parser pads
   * every row to a multiple of 4 pixels).
   */
  static byte[] encode(int[][] images) {
    int size = 20 + 4 + 4 * images.length;
    for (int[] im : images) {
      size += 40 + im[0] * im[1] * (im[2] / 8);
    }
    ByteBuffer b = ByteBuffer.allocate(size);
    b.putInt(0x37000010).putInt(0x42000010).putLong(0L);
    b.order(ByteOrder.LITTLE_ENDIAN).putInt(0); // table offset, set below
    int[] offsets = new int[images.length];
    for (int i = 0; i < images.length; i++) {
      int w = images[i][0], h = images[i][1], depth = images[i][2], v = images[i][3];
      offsets[i] = b.position();
      b.putInt(40 + w * h * (depth / 8)).putInt(0).putInt(w).putInt(h).putLong(0L).putInt(depth);
      b.putInt(0); // indexed flag 0 and three unused bytes
      b.putInt(0); // compression 0
      b.putInt(0); // type 0 and three unused bytes
      for (int p = 0; p < w * h; p++) {
        if (depth == 24) {
          b.put((byte) v).put((byte) (v >> 8)).put((byte) (v >> 16)); // b, g, r
        } else {
          b.put((byte) v);
        }
      }
    }
    b.putInt(16, b.position());
    b.putInt(images.length);
    for (int off : offsets) {
      b.putInt(off);
    }
    return b.array();
  }

  /** A provider's logos 0..count-1, 40x34, each a different shade of the provider's colour. */
  static byte[] providerIcons(int count, int rgb) {
    int[][] images = new int[count][];
    for (int i = 0; i < count; i++) {
      int c = 0;
      for (int shift = 0; shift < 24; shift += 8) {
        int ch = (rgb >> shift) & 0xFF;
        c |= (ch + (255 - ch) * i / (count + 1)) << shift;
      }
      images[i] = new int[] {40, 34, 24, c};
    }
    return encode(images);
  }

  /** The bundled icon file: ids 0..63, masks as 8-bit gray images of their icon's size. */
  static byte[] bundled() {
    int[][] images = new int[64][];
    for (int id = 0; id < 64; id++) {
      int w = 16, h = 16;
      if (id == 0) { w = 8; h = 20; }
      else if (id == 1) { w = 8; h = 18; }
      else if (id == 10) { w = 8; h = 24; }
      else if (id == 16 || id == 17 || id == 20 || id == 42) { w = 8; h = 8; } // 42 is the mask of 20
      else if (id == 18 || id == 19) { w = 8; h = 35; }
      else if (id == 21 || id == 22) { w = 8; h = 17; }
      else if (id >= 23 && id <= 34) { w = 32; h = 17; }
      else if (id >= 35 && id <= 38) { w = 8; h = 12; }
      else if (id >= 39 && id <= 50) { w = 12; h = 12; }
      else if (id >= 57 && id <= 62) { w = 24; h = 22; }
      else if (id == 63) { w = 40; h = 34; }
      boolean mask = false;
      for (int m : MASKS) {
        mask |= m == id;
      }
      images[id] = mask ? new int[] {w, h, 8, id == 42 ? 128 : 255}
          : new int[] {w, h, 24, ((id * 67) & 0xFF) << 16 | ((id * 131 + 64) & 0xFF) << 8 | ((id * 29 + 128) & 0xFF)};
    }
    return encode(images);
  }

  /** Writes the bundled icon file to args[0] (src/main/resources/mobiletv.icons). */
  public static void main(String[] args) throws IOException {
    Files.write(Paths.get(args[0]), bundled());
  }
}
