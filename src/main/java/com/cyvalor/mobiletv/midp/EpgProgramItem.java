/*
 * One programme entry in an electronic programme guide, painted either as a compact list row or,
 * when selected, as a scrollable detail view filling the given area. paintExpandable is the entry
 * point, and with a null Graphics it only measures the row height. Reminders are calendar events
 * kept through the optional PIM API, tagged by a key made from channelId followed by programId in
 * each event's LOCATION field. The static reminderKeys cache is shared by all items and must be
 * filled by loadReminders before hasReminder, addReminder or removeReminder do anything. The icons
 * and header background are also static and loaded lazily on first paint. The scroll methods rely
 * on lineCount and visibleLines recorded by the latest detail paint.
 */
package com.cyvalor.mobiletv.midp;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;

/*
 * A single EPG entry containing program title,
 * length etc.
 */
public final class EpgProgramItem extends TextPanel {

	/** Title and body fonts. */
	public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
			Font.SIZE_SMALL), plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	/**
	 * Shared on-air icon, loaded once from settings item 23 on first need.
	 */
	private static Image nowPlayingIcon = null;

	private static Image reminderIcon = null;

	/**
	 * Chooses between row and detail painting and enables the scroll methods.
	 */
	private boolean selected = false;

	protected Vector lines = null;

	/**
	 * Reminder keys found in the PIM event list; null means not loaded yet or loading failed.
	 */
	protected static Vector<String> reminderKeys = null;

	/**
	 * Joined as decimal text to form the reminder key.
	 */
	protected int programId, channelId;

	/**
	 * Times in milliseconds, compared with the server clock; both stay -1 until assigned.
	 */
	protected long startTime = -1L;

	protected long endTime = -1L;

	/**
	 * Tiled once to the size of the first header painted, then reused by every item.
	 */
	protected static Image headerBackground;

	private static boolean pimSupported = false;

	/**
	 * Index of the first detail line shown when the body overflows; moved in steps of two.
	 */
	protected int scrollOffset = 0;

	/**
	 * Written by paintBody and read by scrollDown to limit scrolling.
	 */
	private int lineCount = 0;

	private int visibleLines = 0;

	/**
	 * Set when loading reminders was refused with a SecurityException.
	 */
	protected static boolean pimDenied = false;

	static {
		// Probing for the PIM class lets the code run on devices without the API; if the lookup
		// throws, pimSupported stays false.
		try {
			Class.forName("javax.microedition.pim.PIM");
			pimSupported = true;
		} catch (Exception e) {
		}
	}

	/**
	 * Consults only the cached keys, without opening the PIM list.
	 */
	protected final boolean hasReminder() {
		if (!pimSupported || reminderKeys == null)
			return false;

		// Example: channel 12 and program 345 give the key "12345".
		String tmp = "" + channelId + programId;
		return reminderKeys.contains(tmp);
	}

	/**
	 * Removes the PIM event of this program, if supported.
	 */
	public final boolean removeReminder() {

		// Returns true whenever PIM is usable and the list could be read, even if no matching event
		// was found.
		if (!pimSupported || reminderKeys == null)
			return false;

		String tmp = "" + channelId + programId;
		EventList events = null;

		try {
			// Opened read-write because a matching event is deleted.
			events = (EventList) PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
			Enumeration e = events.items();

			while (e.hasMoreElements()) {
				Event ev = (Event) e.nextElement();

				try {
					// An event without a LOCATION value throws IndexOutOfBoundsException, which is
					// caught per event so the scan goes on.
					if (ev.getString(Event.LOCATION, 0).equals(tmp)) {
						// Only the first matching event is removed because of the break.
						reminderKeys.removeElement(tmp);
						events.removeEvent(ev);
						ev.commit();
						break;
					}
				} catch (IndexOutOfBoundsException ibe) {
					// ignore
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			try {
				events.close();
			} catch (Exception ignored) {
			}
		}

		return true;
	}

	/**
	 * Adds a PIM event with the given alarm for this program, if supported.
	 */
	public final boolean addReminder(int minutes) {

		// Nothing is added unless loadReminders has already filled the cache.
		if (!pimSupported || reminderKeys == null)
			return false;

		EventList events = null;
		if (reminderKeys == null)
			reminderKeys = new Vector<String>(0);

		try {
			String tmp = "" + channelId + programId;
			// Opened write-only because the event is only created here.
			events = (EventList) PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.WRITE_ONLY);
			Event e = events.createEvent();

			// Example: a 15 minute warning is stored as a 900 second alarm.
			e.addDate(Event.START, 0, startTime);
			e.addDate(Event.END, 0, endTime);
			// PIM alarms are given in seconds before the start.
			e.addInt(Event.ALARM, 0, minutes * 60);
			e.addString(Event.SUMMARY, 0, title);
			// The key goes into LOCATION so loadReminders and removeReminder can find this event
			// again.
			e.addString(Event.LOCATION, 0, tmp);
			e.commit();

			// The cache is updated only after the commit has succeeded.
			reminderKeys.addElement(tmp);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				events.close();
			} catch (Exception ignored) {
			}
		}

		return true;
	}

	/**
	 * Loads the keys of the stored reminders from the PIM event list, if supported.
	 */
	public static void loadReminders() {

		// Loads at most once, and returns at once while the cache exists.
		if (!pimSupported || reminderKeys != null)
			return;

		EventList events = null;

		try {
			reminderKeys = new Vector<String>(0);
			events = (EventList) PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_ONLY);
			Enumeration e = events.items();

			while (e.hasMoreElements()) {
				Event ev = (Event) e.nextElement();

				try {
					String tmp = ev.getString(Event.LOCATION, 0);

					// Events with an empty LOCATION are not treated as reminders.
					if (tmp.length() > 0)
						reminderKeys.addElement(tmp);
				} catch (IndexOutOfBoundsException ibe) {
					// that's okay
				}
			}
		} catch (Exception e) {
			if (e instanceof SecurityException)
				pimDenied = true;
			// Dropping the partial cache makes a later call try loading again.
			reminderKeys = null;
		} finally {
			try {
				events.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Paints the item as a row of the EPG list, or its details when selected.
	 * With a null graphics only the height is computed.
	 *
	 * @return the painted height.
	 */
	protected final int paintExpandable(Graphics g, int x, int y, int width, int height,
			Font normalFont, Font boldFont, boolean highlighted, int row, boolean addPadding) {

		// A selected item fills the whole requested height with details and reports that height;
		// with a null Graphics nothing is drawn.
		if (isSelected()) {
			if (g != null)
				paintContent(g, y, width, height);
			return height;
		}

		// The original top is kept for the scrim drawn after the rows.
		int startY = y;
		boolean onAir = isNowPlaying(), notEnded = false;

		// notEnded is true when the end time is at or after the server's current time.
		if (endTime >= RequestProcessor.currentServerTime())
			notEnded = true;

		// On-air rows get their own background; other rows alternate by row parity, with odd rows
		// using COLORS_EPG_BG and even rows COLORS_EPG_FOCUS_BG. Rows that have ended take the
		// same colours and are dimmed afterwards.
		if (onAir) {
			notEnded = true;
			if (g != null)
				g.setColor(MobiiliTV.getHexProperty("COLORS_EPG_NOWPLAYING_BG"));
		} else {
			if (highlighted) {
				if (notEnded) {
					if (g != null)
						g.setColor(MobiiliTV.getHexProperty("COLORS_EPG_FOCUS_BG"));
				} else {
					if (g != null)
						g.setColor(MobiiliTV.getHexProperty("COLORS_EPG_FOCUS_BG"));
				}
			} else {
				if (notEnded) {
					if ((row % 2) == 1) {
						if (g != null)
							g.setColor(MobiiliTV.getHexProperty("COLORS_EPG_BG"));
					} else {
						if (g != null)
							g.setColor(MobiiliTV.getHexProperty("COLORS_EPG_FOCUS_BG"));
					}
				} else {
					if ((row % 2) == 1) {
						if (g != null)
							g.setColor(MobiiliTV.getHexProperty("COLORS_EPG_BG"));
					} else {
						if (g != null)
							g.setColor(MobiiliTV.getHexProperty("COLORS_EPG_FOCUS_BG"));
					}
				}
			}
		}

		// The start time is shown in bold, and the title wraps in the width left of it. Example:
		// width 176 with a 40 px date leaves 131 px.
		String date = RequestProcessor.formatDate(startTime, 2, false, false) + " ";
		int w = EpgProgramItem.boldFont.stringWidth(date);
		String[] lines = splitLines(this.title, computeLineLengths(this.title, EpgProgramItem.plainFont, width - 5
				- EpgProgramItem.boldFont.stringWidth(date)));
		int lineY = 0;

		int lineHeight = EpgProgramItem.plainFont.getHeight();
		// Example: two title lines of 13 px give a 30 px row.
		int rowHeight = lines.length * lineHeight + 4;

		if (g != null)
			g.fillRect(0, y, width, rowHeight);

		if (g != null) {
			g.setColor(MobiiliTV.getHexProperty("COLORS_TITLE_TEXT"));
			g.setFont(EpgProgramItem.boldFont);
			g.drawString(date, 3, y + 3, Graphics.TOP | Graphics.LEFT);
			g.setFont(EpgProgramItem.plainFont);
		}

		for (int i = 0; i < lines.length; i++) {
			if (g != null)
				g.drawString(lines[i], 3 + w, lineY + y + 3, Graphics.TOP | Graphics.LEFT);

			if (i == 0) {
				// The on-air icon is shown only when the current player item needs neither refresh
				// and its linkType is not 2.
				if (onAir
						&& !RequestProcessor.needsDefaultRefresh(PlayerCanvas.currentItem)
						&& !RequestProcessor.needsLinkRefresh(PlayerCanvas.currentItem)
						&& PlayerCanvas.currentItem.linkType != 2) {
					// The icon is fetched even while only measuring, so later paints find it
					// ready.
					if (nowPlayingIcon == null) {
						// on-air icon
						ImageData tmp = MobiiliTV.settingsRequest.getItem(23, MobiiliTV.tvCanvas);
						if (tmp != null)
							nowPlayingIcon = tmp.getImage();
					}

					if (g != null && nowPlayingIcon != null) {
						g.drawImage(nowPlayingIcon, width - nowPlayingIcon.getWidth() - 5,
								lineY + y + 3, Graphics.TOP | Graphics.LEFT);
					}
				}

				if (hasReminder()) {
					if (reminderIcon == null) {
						// reminder icon and its alpha mask
						ImageData tmp = MobiiliTV.settingsRequest.getItem(47, MobiiliTV.tvCanvas);
						if (tmp != null)
							reminderIcon = tmp.applyAlpha(MobiiliTV.settingsRequest.getItem(48,
									MobiiliTV.tvCanvas));
					}

					if (g != null && reminderIcon != null) {
						// When both icons show, the reminder icon sits just left of the on-air
						// icon.
						g.drawImage(reminderIcon, width - reminderIcon.getWidth()
								- ((onAir && nowPlayingIcon != null) ? nowPlayingIcon.getWidth() : 0) - 5, lineY + y + 3,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				if (g != null)
					g.drawString(lines[i], 3 + w, lineY + y + 3, Graphics.TOP | Graphics.LEFT);
			}

			lineY += lineHeight;
		}

		// Programmes that have ended are covered with a scrim across the whole row.
		if (!notEnded && g != null)
			MobiiliTV.mainCanvas.paintScrim(g, 0, startY, width, rowHeight);

		// Callers stack rows by this height.
		return rowHeight;
	}

	/**
	 * Paints detailed information on the selected EPG item.
	 */
	private void paintContent(Graphics g, int y, int width, int height) {
		paintBox(g, y, width, height);
	}

	/**
	 * The body starts directly below whatever height the header used.
	 */
	private void paintBox(Graphics g, int y, int width, int height) {
		g.setColor(MobiiliTV.getHexProperty("COLORS_MAIN_BG"));
		g.fillRect(0, y, width, height);

		int h = paintHeader(g, y, width);
		paintBody(g, y + h, width, height - h);
	}

	private int paintHeader(Graphics g, int y, int width) {

		int iconTotalWidth = 0;

		// calculate header height
		int height = 3 + boldFont.getHeight() + plainFont.getHeight();

		if (headerBackground == null) {
			ImageData bgData = MobiiliTV.settingsRequest.getItem(18, MobiiliTV.tvCanvas);
			Image bgImage = null;
			if (bgData != null)
				bgImage = bgData.getImage();

			if (bgImage != null) {
				headerBackground = PlayerCanvas.tileImage(bgImage, width, height);
			}
		}

		if (headerBackground != null) {
			g.drawImage(headerBackground, 0, y, Graphics.TOP | Graphics.LEFT);
		}

		g.setFont(boldFont);
		g.setColor(MobiiliTV.getHexProperty("COLORS_TITLE_TEXT"));
		// The title is cut to fit the width minus the left margin.
		g.drawString(MediaLinkItem.truncateText(this.title, g.getFont(), width - 3), 3, y + 3,
				Graphics.TOP | Graphics.LEFT);
		String text = Localizer.formatDateWithPattern(startTime, "dd.mm.yyyy", true) + " " + RequestProcessor.formatDate(startTime, 2, false, false);

		// Duration in whole minutes; 5,400,000 ms gives 90.
		long mins = (endTime - startTime) / 60000L;

		if (isNowPlaying() && !RequestProcessor.needsDefaultRefresh(PlayerCanvas.currentItem)
				&& !RequestProcessor.needsLinkRefresh(PlayerCanvas.currentItem)
				&& PlayerCanvas.currentItem.linkType != 2) {
			if (nowPlayingIcon == null) {
				ImageData tmp = MobiiliTV.settingsRequest.getItem(23, MobiiliTV.tvCanvas);
				if (tmp != null)
					nowPlayingIcon = tmp.getImage();
			}

			g.drawImage(nowPlayingIcon, width - nowPlayingIcon.getWidth() - 5, y + 3
					+ plainFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			iconTotalWidth += nowPlayingIcon.getWidth();
		}

		if (hasReminder()) {
			if (reminderIcon == null) {
				ImageData tmp = MobiiliTV.settingsRequest.getItem(47, MobiiliTV.tvCanvas);
				if (tmp != null)
					reminderIcon = tmp.applyAlpha(MobiiliTV.settingsRequest.getItem(48,
							MobiiliTV.tvCanvas));
			}

			// With the on-air icon present x is width - reminder width - on-air width - 5,
			// otherwise width - reminder width - 5.
			g.drawImage(reminderIcon, ((iconTotalWidth > 0) ? width - reminderIcon.getWidth() : width)
					- ((iconTotalWidth > 0) ? nowPlayingIcon.getWidth() : reminderIcon.getWidth()) - 5,
					y + 3 + plainFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			iconTotalWidth += reminderIcon.getWidth();
		}

		// Example result: the date, then the start time, then ` (90")`.
		text += " (" + mins + "\")";
		g.setFont(plainFont);
		g.setColor(MobiiliTV.getHexProperty("COLORS_BODY_TEXT"));
		// The text is truncated to the room left of the icons on this line.
		g.drawString(MediaLinkItem.truncateText(text, g.getFont(), width - 3 - iconTotalWidth), 3, y + 3
				+ plainFont.getHeight(), Graphics.TOP | Graphics.LEFT);

		// Separator line under the header.
		g.drawLine(0, y + height, width, y + height);

		return height;
	}

	/**
	 * Cuts consecutive substrings of the given lengths; "abcdef" with {4, 2} gives "abcd" and
	 * "ef". The lengths must not add up to more than the message length, or substring throws.
	 */
	protected static String[] splitLines(String message, int[] lengths) {

		String lines[] = new String[lengths.length];
		int start = 0;

		for (int i = 0; i < lengths.length; i++) {
			String line = message.substring(start, start + lengths[i]);
			start += lengths[i];
			lines[i] = line;
		}

		return lines;
	}

	private void paintBody(Graphics g, int y, int width, int height) {

		g.setColor(MobiiliTV.getHexProperty("COLORS_MAIN_BG"));
		g.fillRect(0, y + 1, width, height);
		g.setColor(MobiiliTV.getHexProperty("COLORS_BODY_TEXT"));
		g.setFont(plainFont);
		String tmp;

		// The detail text always begins with the title followed by ". ".
		if (this.body != null)
			tmp = this.title + ". " + this.body;
		else
			tmp = this.title + ". ";

		// The wrap width leaves 5 px for the scrollbar and two 3 px margins.
		String[] lines = splitLines(tmp, TextPanel.computeLineLengths(tmp, plainFont, width - 5
				- 3 - 3));

		lineCount = lines.length;
		// Integer division: 100 px at 12 px per line shows 8 lines.
		int visibleLines = height / plainFont.getHeight();
		int lineHeight = plainFont.getHeight();
		int y2 = 0;
		this.visibleLines = visibleLines;

		// Only when the text overflows are lines drawn from scrollOffset, and the scrollbar drawn.
		if (visibleLines < lines.length) {
			for (int i = scrollOffset; i < scrollOffset + visibleLines; i++) {
				g.drawString(lines[i], 3, y2 + y, Graphics.TOP | Graphics.LEFT);
				y2 += lineHeight;
			}

			paintScrollbar(g, y, width, height, visibleLines, lines.length);
		} else {
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], 3, y2 + y, Graphics.TOP | Graphics.LEFT);
				y2 += lineHeight;
			}
		}

	}

	/**
	 * Thumb size and position are proportional to the whole text. Example: 8 of 20 lines over 160
	 * px gives a 64 px thumb, and offset 6 places it 48 px down.
	 */
	private void paintScrollbar(Graphics g, int y, int width, int height, int pageLines, int lines) {

		double relSize = (double) pageLines / (double) lines;
		double relOffset = (double) scrollOffset / (double) lineCount;
		int absSize = (int) (height * relSize);
		int absOffset = (int) (height * relOffset);
		g.setColor(MobiiliTV.getHexProperty("COLORS_SCROLLBAR_BG"));
		g.fillRect(width - 5, y, 5, height);
		g.setColor(MobiiliTV.getHexProperty("COLORS_SCROLLBAR_BOX"));
		g.fillRect(width - 5, y + absOffset, 5, absSize);
	}

	/**
	 * Scrolls the program details down by two lines.
	 */
	public final void scrollDown() {
		// Does nothing unless the item is selected.
		if (!isSelected())
			return;

		this.scrollOffset += 2;

		// The offset is limited so the last page stays full. Example: 20 lines with 8 visible stop
		// at offset 12.
		if (this.scrollOffset > lineCount - this.visibleLines) {
			this.scrollOffset = lineCount - this.visibleLines;
		}
	}

	/**
	 * Scrolls the program details up by two lines.
	 */
	public final void scrollUp() {
		// Does nothing unless the item is selected; the offset is limited at zero.
		if (!isSelected())
			return;

		this.scrollOffset -= 2;

		if (this.scrollOffset < 0) {
			this.scrollOffset = 0;
		}
	}

	/**
	 * Indicates whether the item is selected or not.
	 *
	 * @return <code>true</code> if the item is selected.
	 */
	public final boolean isSelected() {
		return selected;
	}

	/**
	 * Sets whether the item is selected.
	 */
	public final void setSelected(boolean sel) {
		this.selected = sel;
	}

	/**
	 * Checks whether this program is currently on air.
	 */
	public final boolean isNowPlaying() {
		// On air means start <= now < end, so at the exact end time this returns false.
		if (this.startTime > RequestProcessor.currentServerTime()
				|| this.endTime <= RequestProcessor.currentServerTime())
			return false;

		return true;
	}

}
