package com.cyvalor.mobiletv.midp;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Represents image or a set of images.
 */
public final class ImageData
{
	int				width;
	int				height;
	int				bitDepth;
	boolean			indexed		= true;
	
	private static int[]	palette; 
	private PlayerCanvas	listener;

	private Image	image		= null;

	/**
	 * Returns Image instance.
	 */
	protected final Image getImage()
	{
		return image;
	}

	/**
	 * Checks validity of input data.
	 */
	protected static boolean isValid(byte[] data)
	{
		try{
			// Offset of the table read from bytes 16..19
			int pos = (data[16] & 0xFF) + ((data[17] & 0xFF) << 8) + ((data[18] & 0xFF) << 16) + ((data[19] & 0xFF) << 24);
			int count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
			int hdrSize = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
			count--;
			if (hdrSize != 20 || pos + (4 * count) != data.length)
				return false;
		}catch(Exception e){
			return false;
		}
		return true;
	}

	protected final Image applyAlpha(ImageData alpha)
	{
		if (MobiiliTV.getDisplay().numAlphaLevels() < 2) {
			//If we cannot apply alpha, return as is
			return image;
		}
		if (alpha == null) {
			return null;
		}
		Image alphaImg = alpha.getImage();
		if (alphaImg == null) {
			return null;
		}
		if (alpha.bitDepth < 9 && !alpha.indexed
			&& alphaImg.getHeight() == this.image.getHeight()
			&& alphaImg.getWidth() == this.image.getWidth())
		{		
			int[] rgb = new int[alphaImg.getHeight() * alphaImg.getWidth()];
			this.image.getRGB(rgb, 0,
			alphaImg.getWidth(), 0, 0,
			alphaImg.getWidth(), alphaImg.getHeight());
			int[] alphaRgb = new int[rgb.length];

			alphaImg.getRGB(alphaRgb, 0,
			alphaImg.getWidth(), 0, 0,
			alphaImg.getWidth(), alphaImg.getHeight());
			
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = (rgb[i] & 0xffffff) + ((alphaRgb[i] & 0xff) << 24);
			}
			this.image = Image.createRGBImage(rgb, alphaImg.getWidth(), alphaImg.getHeight(), true);
		}
		return this.image;
	}

	/**
	 * Parses image(s) from binary data.
	 *
	 * @param data		Data as byte array.
	 * @param images	List of ImageData [0..n]
	 * @return Vector	List of ImageData [1..n]
	 */
	protected static Vector parseImages(byte[] data, Vector images)
	{
		if (images == null)
			images = new Vector();

		if (data == null || data.length < 60)
			return images;

		int pos = 0;
		int id1 = ((data[pos++] & 0xFF) << 24) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 8) +
				  (data[pos++] & 0xFF);
		if (id1 != 0x37000010) {
			return images;
		}
		int id2 = ((data[pos++] & 0xFF) << 24) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 8) +
				  (data[pos++] & 0xFF);
		if (id2 != 0x42000010) {
			return images;
		}
		pos += 8;

		// Total size
		int len =
			(data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);

		// Supported image list
		int imgCount = 0;
		int ptr = 20;

		while (pos < data.length && pos < len) {

			int imgLen =
				(data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) <<24);

			ptr += imgLen;

			if (imgCount >= images.size()) {
				// Vector is thread-safe
				synchronized (images) {
					for (int i = images.size(); i <= imgCount; i++) {
						images.addElement(new ImageData());
					}
				}
			}
			ImageData parseTo = (ImageData) images.elementAt(imgCount);
			parseImage(data, pos, parseTo);
			imgCount++;

			// Advance
			pos = ptr;
		}

		return images;
	}

	/**
	 * Parses single image.
	 *
	 * @param data		Data as byte array.
	 * @param pos		Offset of the image record.
	 * @param image		ImageData to fill, or null for a new one
	 * @return ImageData	New or updated ImageData instance
	 */
	private static ImageData parseImage(byte[] data, int pos, ImageData image)
	{
		if (image == null)
			image = new ImageData();

		pos += 4;

		image.width =
			(data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
		image.height =
			(data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
		pos += 8;

		image.bitDepth =
			(data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);

		image.indexed = (data[pos++] & 0xFF) == 1;

		pos++;
		pos++;
		pos++;

		int compression =
			(data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);

		// Image type
		int type = data[pos++] & 0xFF;
		pos++;
		pos++;
		pos++;

		// Create integer array of image
		int pixelPtr = 0;
		int arrSize = image.width * image.height;
		int[] intArr = new int[arrSize];
		int pixelCount = 0;
		int pixel = 0xffffffff;
		int runLength = -1;
		int useIndex = 0;

		// Now parse the data into RGB pixels

		switch (compression) {
			// No compression
			case 0 :
				for (int h = 0; h < image.height; h++) {
					for (int w = 0; w < image.width; w++) {
						// Load run info
						if (type == 2) {
							useIndex = 1;
							if (runLength < 0) {
								pixel = (((data[pos] & 0xf0) << 8) + ((data[pos++] & 0xf) << 4) + ((data[pos] & 0xf) << 20));
								runLength = (data[pos++] & 0xf0) >> 4;
							}
						}

						else if (type != 0 && runLength < 0) {
							runLength = data[pos++] & 0xFF;
							if (runLength >= 0 && runLength < 128) {
								useIndex = 1;
								pixel = 0xffffffff;
							}

							else {
								useIndex = 0;
								runLength = 256 - runLength - 1;
							}
						}

						if (useIndex == 0 || pixel == 0xffffffff) {
							// Pixel
							if (image.bitDepth == 8) {
								if (image.indexed) {
									pixel = palette[data[pos++] & 0xFF];
								}

								else {
									pixel =
										((data[pos] & 0xFF) << 16) + ((data[pos] & 0xFF) << 8) + ((data[pos++] & 0xFF));
								}
							}

							else if (image.bitDepth == 16) {
								pixel =
									((data[pos] & 0xe0) << 5) + ((data[pos++] & 0x1f) << 3) + ((data[pos] & 0x7) << 13) + ((data[pos++] & 0xf8) << 16);
							}

							else if (image.bitDepth == 24) {
								pixel = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16);
							}

							else {
								pixel = 0xffffff;
							}
						}

						intArr[pixelPtr++] = pixel;

						if (w == 0) {
							if (type == 2 || type == 3 || (type == 0 && image.bitDepth == 16)) {
								if (pixelCount % 2 != 0) {
									// Pad x if needed

									w--;
									pixelPtr--;
								}
							}

							else if (type == 0 || type == 1 || type == 4) {
								if (pixelCount % 4 != 0) {
									// Pad x if needed

									w--;
									pixelPtr--;
								}
							}
						}

						pixelCount++;
						runLength--;
					}
				}

			break;
		}

		image.image = Image.createRGBImage(intArr, image.width, image.height, false);

		if (image.listener != null) {
			try {
				image.listener.loadImage(image);
			}

			catch (Exception e) {
			}
		}

		return image;
	}

	/**
	 * Property for listener
	 * NOTE: may be only set, not get!
	 *
	 * @param imgLst	listener notified after an image is parsed
	 */
	protected final void setListener(PlayerCanvas imgLst)
	{
		this.listener = imgLst;
	}

	/********* Static -class fields and method ***********/

	private static final int[] defaultPalette =
		new int[] {
			// Extra palette entries inserted from index 108 on
			0x111111,
			0x222222,
			0x444444,
			0x555555,
			0x777777,
			0x110000,
			0x220000,
			0x440000,
			0x550000,
			0x770000,
			0x001100,
			0x002200,
			0x004400,
			0x005500,
			0x007700,
			0x000011,
			0x000022,
			0x000044,
			0x000055,
			0x000077,
			0x000088,
			0x0000aa,
			0x0000bb,
			0x0000dd,
			0x0000ee,
			0x008800,
			0x00aa00,
			0x00bb00,
			0x00dd00,
			0x00ee00,
			0x880000,
			0xaa0000,
			0xbb0000,
			0xdd0000,
			0xee0000,
			0x888888,
			0xaaaaaa,
			0xbbbbbb,
			0xdddddd,
			0xeeeeee };

	static {
		palette = new int[256];
		int pos = 0;

		// Palette with 6 levels per colour channel
		for (int i = 0x000000; i <= 0x0000ff; i += 0x000033) {
			for (int k = 0x000000; k <= 0x00ff00; k += 0x003300) {
				for (int m = 0x000000; m <= 0x00ff0000; m += 0x330000) {
					palette[pos++] = i + k + m;
					if (pos == 108) {
						// Insert the extra entries
						while (pos < 108 + 40) {
							palette[pos++] = defaultPalette[pos - 108 - 1];
						}
					}
				}
			}
		}
	}
}
