package com.cyvalor.mobiletv.midp;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stores title and body texts.
 */
public class TextPanel
{
	public TextPanel()
	{
	}

	protected String title;
	protected String body = null;

	int selectedLine = -1;

	int[] lineLengths = null;

	boolean expanded = false;

	protected static int[] computeLineLengths(String body, Font font, int width)
	{
		Vector widths = new Vector();

		int pos = 0;
		int off = 0;
		int orgOff = 0;

		while(true) {
			if (pos + off >= body.length())
				break;

			off += 1;
			if (font.substringWidth(body, pos, off) > width) {

				off -= 1;
				orgOff = off;

				// Scan back until last space
				while(off > 0) {
					if (body.charAt(pos + off) == ' ')
						break;
					off -= 1;
				}

				// If there was no space at all, go to the original
				if (off == 0)
					off = orgOff;
				else
					off += 1;

				widths.addElement(new Integer(off));
				pos += off;
				off = 0;
			}
		}
		if (off != 0)
			widths.addElement(new Integer(off));

		int[] retval = new int[widths.size()];
		for (int i = 0; i < retval.length; i++)
			retval[i] = ((Integer) widths.elementAt(i)).intValue();

		return retval;
	}

	protected int paintExpandable(Graphics g,
									int x,
									int y,
									int width,
									int height,
									Font titleFont,
									Font bodyFont,
									boolean isSelected,
									int selIndicatorWidth,
									boolean selectedGrey)
	{
		int expTopLineOffset = 0;
		int totalWidth = width;

		if (!isSelected) {
			selectedLine = -1;
			expanded = false;
		}

		// Calculate line breaks for body text if they have not been
		// calculated yet
		if (lineLengths == null && body != null)
			lineLengths =
				computeLineLengths(body, bodyFont, totalWidth - 5);

 		if (isSelected && expanded && body != null)
 			expTopLineOffset += (3+lineLengths.length * bodyFont.getHeight());

		// Usual (non-line-wrapping)
		if (title != null)
			expTopLineOffset += titleFont.getHeight();

		g.setGrayScale(255);
		g.fillRect(0, y + 1, totalWidth, expTopLineOffset);
		g.setGrayScale(0x00);

		return paintLines(g, y, totalWidth, titleFont, bodyFont, height, title, body);
	}

	protected final int paintLines(
									Graphics g,
									int yPos,
									int totalWidth,
									Font titleFont,
									Font bodyFont,
									int height,
									String title,
									String body)
	{
		int startPtr = 0;
		int beginY = yPos;

		// Title is bottom-anchored, 2 pixels below the end of its line
		if (title != null) {
			yPos += titleFont.getHeight();
			g.drawString(title, 3, yPos+2, Graphics.BOTTOM | Graphics.LEFT);
		}

		int yOffset = yPos - beginY;

		// If expanded, write out expanded information
		if (expanded && body != null && lineLengths != null) {
			// Draw separating line
			g.drawLine(5, yPos, totalWidth-6, yPos);

			yPos+=2;
			int selected = selectedLine;

			// Get correct start pointer for overflow printing
			for (int i = 0; i <= selected && i < lineLengths.length; i++) {
				startPtr += lineLengths[i];
			}
			selected++;

			g.setFont(bodyFont);

			// x padding for body text
			int xPadding = 3;
			int bodyMaxY = height - bodyFont.getHeight();

			// Print overflowing text
			while (selected < lineLengths.length && ((yPos - beginY) < bodyMaxY)) {
				g.drawSubstring(body, startPtr, lineLengths[selected], xPadding, yPos, Graphics.TOP | Graphics.LEFT);
				yPos += bodyFont.getHeight();
				startPtr += lineLengths[selected];
				selected++;

				yOffset = yPos - beginY;
			}

			g.setFont(titleFont);
		}

		return yOffset;
	}
}
