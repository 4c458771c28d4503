package com.cyvalor.mobiletv.midp;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The main canvas. One instance browses the link tree, the TV guide and the detail views
 * (MobiiliTV.mainCanvas); the other shows the playing channel (MobiiliTV.tvCanvas). The lists,
 * the player and the navigation flags are static, so both instances share them.
 */
public class PlayerCanvas extends Canvas implements CommandListener, PlayerListener {

	public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Heights of the title bar and the status bar. */
	private static final int TITLE_HEIGHT = 20, STATUS_HEIGHT = 18;

	/** 24 hours: a TV day, unless the clocks change in it. */
	protected static final long DAY_MILLIS = 86400000L;

	/** How many days a day search steps over before it gives up. */
	private static final int SEARCH_DAYS = 7;

	/** Added to both canvases and to alerts on Sony Ericsson JP-8 phones, where it only fixes the soft keys. */
	protected static final Command listSelectCommand = new Command("", Command.OK, 1);

	private static final Command exitCommand = new Command(Localizer.getString("SOFTKEY_EXIT"), Command.EXIT, 9);
	private static final Command backCommand = new Command(Localizer.getString("SOFTKEY_BACK"), Command.BACK, 1);
	private static final Command okCommand = new Command(Localizer.getString("SOFTKEY_SELECT"), Command.OK, 1);
	private static final Command settingsCommand = new Command(Localizer.getString("SOFTKEY_SETTINGS"), Command.SCREEN, 2);
	private static final Command aboutCommand = new Command(Localizer.getString("SOFTKEY_ABOUT"), Command.SCREEN, 3);
	private static final Command helpCommand = new Command(Localizer.getString("SOFTKEY_HELP"), Command.SCREEN, 2);
	private static final Command cancelCommand = new Command(Localizer.getString("SOFTKEY_CANCEL"), Command.CANCEL, 1);
	private static final Command connectCommand = new Command(Localizer.getString("SOFTKEY_CONNECT"), Command.OK, 1);
	private static final Command addReminderCommand = new Command(Localizer.getString("SOFTKEY_ADDREMINDER"), Command.SCREEN, 2);
	private static final Command removeReminderCommand = new Command(Localizer.getString("SOFTKEY_REMOVEREMINDER"), Command.SCREEN, 2);
	private static final Command dialogOkCommand = new Command(Localizer.getString("SOFTKEY_OK"), Command.OK, 1);

	/** The IdleMonitor thread; it runs while this field points to it. */
	protected static Thread idleTimer = null;

	/** Frame 0..7 of the busy animation, advanced by IdleMonitor. */
	protected static int iconOffset = 0;

	/** The link playing, or chosen for playback or for its TV guide. */
	protected static MediaLinkItem currentItem = null;

	/** The link whose actions popup was used last. */
	protected static MediaLinkItem linkItem = null;

	/** The rows shown: MediaLinkItems of a folder, or EpgProgramItems of a guide day. */
	protected static Vector items = null;

	/** The root of the link tree; its children have PARENT_ID 0. */
	protected static MediaLinkItem rootItem = null;

	/** The detail view shown over the list: a ScrollableTextPanel or a ServiceDetailsView. */
	protected static TextPanel pendingContent = null;

	/** The view shown over the picture on the TV canvas: the playback help. */
	protected static TextPanel overlay = null;

	protected static boolean browsingMode = false;
	protected static boolean dialogVisible = false;
	protected static boolean dialogModal = false;
	/** A change of channel is waiting for its stream. */
	protected static boolean zapping = false;
	/** A change of quality is waiting for its stream. */
	protected static boolean seekMode = false;
	protected static boolean aboutVisible = false;
	/** The actions popup of the selected row is open. */
	protected static boolean rotatingMenu = false;
	/** A program's details, a link's details or a service is shown. */
	protected static boolean detailMode = false;
	/** A request of the canvas is on its way. */
	protected static boolean loadingFlag = false;
	/** A guide day has been asked for and has not arrived. */
	protected static boolean epgMode = false;
	/** The guide day shown has no programs. */
	protected static boolean epgLoading = false;
	/** Moving to the previous or next day goes on past days that have no programs. */
	protected static boolean searchingDays = false;
	protected static boolean fullScreen = false;

	/** The folder shown and the selection and first visible row in it. */
	private static MediaLinkItem folder = null;
	private static int selectedIndex = 0;
	private static int topIndex = 0;

	/** The folder list kept while a guide day is shown, see swapDayLists. */
	private static Vector savedItems = null;
	private static int savedIndex = 0;

	/** The guide: the channel, the start of the day shown, and the day search. */
	private static EpgProgramItem guideChannel = null;
	private static long guideDay = 0L;
	private static long searchOrigin = 0L;
	private static int searchStep = 0;
	private static int searchCount = 0;

	private static String statusMessage = null;
	private static String statusText = null;
	private static String dialogTitle = null;
	private static String dialogText = null;

	private static Player player = null;
	private static VideoControl videoControl = null;
	private static String pendingUrl = null;
	private static int currentBitrate = -1;
	private static int volumeLevel = 60;
	private static boolean paused = false;

	/** The billing option chosen on the service details, see subscribeSelected. */
	private static int billingIndex = 0;
	private static Command[] billingCommands = new Command[0];

	private static IndexedList settingsList = null;
	private static Image scrimTile = null;

	/** The commands this canvas shows when no dialog is up. */
	private Command[] commandSet = new Command[0];
	private Command[] shownCommands = new Command[0];

	public PlayerCanvas() {
		setCommandListener(this);
		setCommandSet(new Command[] { exitCommand });
		if (idleTimer == null) {
			idleTimer = new IdleMonitor();
			idleTimer.start();
		}
	}

	/**
	 * Forgets the lists of the client data, which resetClientData replaces.
	 */
	protected static void resetLists() {
		items = null;
		savedItems = null;
		rootItem = null;
		folder = null;
		guideChannel = null;
		pendingContent = null;
		selectedIndex = 0;
		topIndex = 0;
		epgLoading = false;
		searchingDays = false;
		MediaLinkItem.textCache.clear();
	}

	/**
	 * With toDays the folder list is put aside for a guide day; without, the folder list comes back
	 * and the guide closes.
	 */
	protected static void swapDayLists(boolean toDays) {
		if (toDays) {
			if (savedItems == null) {
				savedItems = items;
				savedIndex = selectedIndex;
			}
		} else if (savedItems != null) {
			items = savedItems;
			selectedIndex = savedIndex;
			topIndex = 0;
			savedItems = null;
			guideChannel = null;
			epgLoading = false;
			searchingDays = false;
		}
	}

	/**
	 * Returns an image of w x h filled with copies of img, keeping its alpha.
	 */
	protected static Image tileImage(Image img, int w, int h) {
		if (img == null || w <= 0 || h <= 0) {
			return null;
		}
		int iw = img.getWidth();
		int ih = img.getHeight();
		int[] tile = new int[iw * ih];
		img.getRGB(tile, 0, iw, 0, 0, iw, ih);
		int[] rgb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				rgb[y * w + x] = tile[(y % ih) * iw + (x % iw)];
			}
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	//-----------------------------------------------------------------------
	//  Screen state
	//-----------------------------------------------------------------------

	protected void refreshScreen() {
		repaint();
	}

	/**
	 * An icon has arrived.
	 */
	protected void loadImage(ImageData image) {
		repaint();
		if (MobiiliTV.mainCanvas != null && MobiiliTV.mainCanvas != this) {
			MobiiliTV.mainCanvas.repaint();
		}
	}

	/**
	 * The main status line; null clears it.
	 */
	protected void setStatusMessage(String message) {
		statusMessage = message;
		repaint();
	}

	/**
	 * The status of the request on its way; null when none is.
	 */
	protected void setStatusText(String text) {
		statusText = text;
		if (MobiiliTV.mainCanvas != null) {
			MobiiliTV.mainCanvas.repaint();
		}
	}

	/**
	 * Shows a folder of links, a detail view, or with null repaints, first building the root list
	 * when the client data has arrived and no list is shown.
	 */
	protected void showView(TextPanel view) {
		if (view instanceof MediaLinkItem) {
			openFolder((MediaLinkItem) view);
		} else if (view != null) {
			pendingContent = view;
			detailMode = true;
			loadingFlag = false;
			Command[] set = new Command[] { backCommand };
			if (view instanceof ServiceDetailsView) {
				ServiceDetailsView service = (ServiceDetailsView) view;
				billingCommands = new Command[service.lastPriceIndex < 14 ? service.lastPriceIndex + 1 : 15];
				set = new Command[billingCommands.length + 1];
				set[0] = backCommand;
				for (int i = 0; i < billingCommands.length; i++) {
					billingCommands[i] = new Command(Localizer.formatString("SOFTKEY_SUBSCRIBE", new String[] { service.priceNames[i] }), Command.SCREEN, 2 + i);
					set[i + 1] = billingCommands[i];
				}
			}
			setCommandSet(set);
			MobiiliTV.switchDisplay(this);
		} else if (items == null && RequestProcessor.requestStage == 2 && RequestProcessor.links.size() > 0) {
			openFolder(null);
		}
		repaint();
	}

	/**
	 * Shows the children of a folder link ordered by ORDER; null is the root.
	 */
	private void openFolder(MediaLinkItem parent) {
		if (parent == null || parent.channelIndex == 0) {
			if (rootItem == null) {
				rootItem = new MediaLinkItem();
				rootItem.channelIndex = 0;
			}
			parent = rootItem;
		}
		Vector rows = childrenOf(parent);
		swapDayLists(false);
		// Going up selects the folder that was left.
		int index = 0;
		if (folder != null && folder != parent) {
			index = Math.max(0, rows.indexOf(folder));
		}
		folder = parent;
		items = rows;
		selectedIndex = index;
		topIndex = 0;
		pendingContent = null;
		detailMode = false;
		aboutVisible = false;
		setPopup(false);
		browsingMode = true;
		setBrowseCommands();
	}

	private static Vector childrenOf(MediaLinkItem parent) {
		Vector rows = new Vector();
		Enumeration e = RequestProcessor.links.elements();
		while (e.hasMoreElements()) {
			MediaLinkItem link = (MediaLinkItem) e.nextElement();
			if (link.listIndex == parent.channelIndex && link != parent) {
				int i = 0;
				while (i < rows.size() && ((MediaLinkItem) rows.elementAt(i)).rowIndex <= link.rowIndex) {
					i++;
				}
				rows.insertElementAt(link, i);
			}
		}
		return rows;
	}

	private static boolean isFolder(MediaLinkItem link) {
		return link.linkType == -1 && childrenOf(link).size() > 0;
	}

	private static Object selectedItem() {
		if (items == null || selectedIndex < 0 || selectedIndex >= items.size()) {
			return null;
		}
		return items.elementAt(selectedIndex);
	}

	private static void setPopup(boolean visible) {
		rotatingMenu = visible;
		MediaLinkItem.setPopupVisible(visible);
	}

	/**
	 * Shows the dialog of alert type 10 over the screen. Its command goes to MobiiliTV, which runs
	 * the next queued alert. third names the command; null is OK.
	 */
	protected void showDialog(String title, String text, String third, boolean modal) {
		dialogTitle = title;
		dialogText = text;
		dialogVisible = true;
		dialogModal = modal;
		applyCommands(new Command[] { third == null ? dialogOkCommand : new Command(third, Command.OK, 1) });
		repaint();
	}

	//-----------------------------------------------------------------------
	//  Commands
	//-----------------------------------------------------------------------

	/**
	 * The commands shown once no dialog is up.
	 */
	private void setCommandSet(Command[] set) {
		commandSet = set;
		if (!dialogVisible || this != MobiiliTV.mainCanvas) {
			applyCommands(set);
		}
	}

	private void applyCommands(Command[] set) {
		for (int i = 0; i < shownCommands.length; i++) {
			removeCommand(shownCommands[i]);
		}
		shownCommands = set;
		for (int i = 0; i < set.length; i++) {
			addCommand(set[i]);
		}
	}

	protected void clearCommands() {
		setCommandSet(new Command[0]);
	}

	/**
	 * While logging in: Cancel drops the login and Exit asks to exit.
	 */
	protected void setCancelCommands() {
		setCommandSet(new Command[] { cancelCommand, exitCommand });
	}

	protected void removeOkCommand() {
		Vector set = new Vector();
		for (int i = 0; i < commandSet.length; i++) {
			if (commandSet[i] != okCommand) {
				set.addElement(commandSet[i]);
			}
		}
		Command[] left = new Command[set.size()];
		set.copyInto(left);
		setCommandSet(left);
	}

	/**
	 * Only Back. When the server has no guide day (epgLoading), the guide opens on an empty day.
	 */
	protected void setBackCommands() {
		if (epgLoading && savedItems == null && currentItem != null) {
			guideChannel = (EpgProgramItem) RequestProcessor.services.get(new Integer(currentItem.programId));
			swapDayLists(true);
			items = new Vector();
			selectedIndex = 0;
			statusMessage = null;
		}
		setCommandSet(new Command[] { backCommand });
		repaint();
	}

	private void setBrowseCommands() {
		if (folder != rootItem || rotatingMenu) {
			setCommandSet(new Command[] { okCommand, backCommand, settingsCommand, aboutCommand, exitCommand });
		} else {
			setCommandSet(new Command[] { okCommand, settingsCommand, aboutCommand, exitCommand });
		}
	}

	/**
	 * The commands of a program's details: a program still to come can get or lose a reminder.
	 * Null means the program selected in the guide.
	 */
	protected void setProgramCommands(EpgProgramItem program) {
		if (program == null) {
			program = selectedProgram();
		}
		if (program != null && program.startTime > RequestProcessor.currentServerTime() && EpgProgramItem.reminderKeys != null) {
			setCommandSet(new Command[] { backCommand, program.hasReminder() ? removeReminderCommand : addReminderCommand });
		} else {
			setCommandSet(new Command[] { backCommand });
		}
		setStatusMessage(null);
	}

	private static EpgProgramItem selectedProgram() {
		Object item = selectedItem();
		return item instanceof EpgProgramItem && ((EpgProgramItem) item).isSelected() ? (EpgProgramItem) item : null;
	}

	/**
	 * After resetSession: the lists are gone and the user may connect again or exit.
	 */
	protected void resetState() {
		resetLists();
		setPopup(false);
		overlay = null;
		dialogTitle = null;
		dialogText = null;
		fullScreen = false;
		setFullScreenMode(false);
		setCommandSet(new Command[] { connectCommand, exitCommand });
		MobiiliTV.switchDisplay(this);
	}

	/**
	 * Leaves playback or a detail view and shows the list again.
	 */
	protected void restoreAfterPlayback() {
		stopPlayer();
		browsingMode = true;
		loadingFlag = false;
		zapping = false;
		seekMode = false;
		overlay = null;
		pendingContent = null;
		detailMode = selectedProgram() != null;
		PlayerCanvas main = MobiiliTV.mainCanvas;
		if (savedItems != null) {
			main.setProgramCommandsOrBack();
		} else if (items != null) {
			main.setBrowseCommands();
		}
		if (MobiiliTV.tvCanvas != null) {
			MobiiliTV.tvCanvas.setFullScreenMode(false);
		}
		fullScreen = false;
		MobiiliTV.switchDisplay(main);
		main.repaint();
	}

	private void setProgramCommandsOrBack() {
		if (selectedProgram() != null) {
			setProgramCommands(null);
		} else {
			setBackCommands();
		}
	}

	/**
	 * Runs the command after the events already queued, such as the phone taking down its command
	 * menu, so that a screen or alert the command shows stays on top.
	 */
	public void commandAction(final Command c, final Displayable d) {
		MobiiliTV.getDisplay().callSerially(new Runnable() {
			public void run() {
				runCommand(c, d);
			}
		});
	}

	private void runCommand(Command c, Displayable d) {
		IdleMonitor.resetIdle();
		if (c == listSelectCommand) {
			return;
		}
		if (d == settingsList) {
			if (c != backCommand) {
				saveSettings(settingsList.getSelectedItemIndex());
			}
			MobiiliTV.switchDisplay(MobiiliTV.mainCanvas);
			return;
		}
		if (dialogVisible && this == MobiiliTV.mainCanvas) {
			// MobiiliTV takes the command while dialogVisible holds and may show the next dialog.
			dialogText = null;
			applyCommands(commandSet);
			MobiiliTV.instance.commandAction(c, d);
			if (dialogText == null) {
				dialogVisible = false;
				dialogModal = false;
			}
			repaint();
			return;
		}
		if (c == exitCommand) {
			MobiiliTV.showAlert(3, "", Localizer.getString("QUERY_EXIT"), true);
		} else if (c == backCommand) {
			back();
		} else if (c == okCommand) {
			fire();
		} else if (c == settingsCommand) {
			openSettings();
		} else if (c == aboutCommand) {
			aboutVisible = true;
			setBackCommands();
		} else if (c == helpCommand) {
			overlay = overlay == null ? new PlaybackHelp() : null;
		} else if (c == cancelCommand) {
			MobiiliTV.resetSession(false);
		} else if (c == connectCommand) {
			MobiiliTV.login();
		} else if (c == addReminderCommand || c == removeReminderCommand) {
			toggleReminder(selectedProgram());
		} else {
			for (int i = 0; i < billingCommands.length; i++) {
				if (c == billingCommands[i] && pendingContent instanceof ServiceDetailsView) {
					ServiceDetailsView service = (ServiceDetailsView) pendingContent;
					billingIndex = i;
					MobiiliTV.showAlert(11, "", Localizer.formatString("QUERY_SUBSCRIBE", new String[] { service.title, service.priceNames[i] }), true);
				}
			}
		}
		repaint();
	}

	//-----------------------------------------------------------------------
	//  Keys
	//-----------------------------------------------------------------------

	protected void keyPressed(int keyCode) {
		IdleMonitor.resetIdle();
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception ex) {
		}
		if (dialogVisible) {
			if (action == FIRE && this == MobiiliTV.mainCanvas) {
				runCommand(shownCommands[0], this);
			}
		} else if (this == MobiiliTV.tvCanvas) {
			playbackKey(keyCode, action);
		} else if (aboutVisible) {
			if (action == FIRE) {
				back();
			}
		} else if (pendingContent != null) {
			scroll(pendingContent, action);
		} else if (savedItems != null) {
			guideKey(action);
		} else {
			browseKey(action);
		}
		repaint();
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	private static void scroll(TextPanel view, int action) {
		boolean down = action == DOWN;
		if (action != UP && !down) {
			return;
		}
		if (view instanceof ScrollableTextPanel) {
			if (down) ((ScrollableTextPanel) view).scrollDown(); else ((ScrollableTextPanel) view).scrollUp();
		} else if (view instanceof ServiceDetailsView) {
			if (down) ((ServiceDetailsView) view).scrollDown(); else ((ServiceDetailsView) view).scrollUp();
		} else if (view instanceof EpgProgramItem) {
			if (down) ((EpgProgramItem) view).scrollDown(); else ((EpgProgramItem) view).scrollUp();
		}
	}

	private void browseKey(int action) {
		if (items == null || items.size() == 0) {
			return;
		}
		if (action == UP || action == DOWN) {
			setPopup(false);
			selectedIndex = (selectedIndex + (action == UP ? items.size() - 1 : 1)) % items.size();
			setBrowseCommands();
		} else if (action == LEFT && rotatingMenu) {
			MediaLinkItem.selectPreviousAction();
		} else if (action == RIGHT && rotatingMenu) {
			MediaLinkItem.selectNextAction();
		} else if (action == FIRE) {
			fire();
		}
	}

	/**
	 * Opens the selected folder, opens the actions popup of the selected link, or runs the action
	 * chosen in the popup.
	 */
	private void fire() {
		Object item = selectedItem();
		if (savedItems != null) {
			guideKey(FIRE);
		} else if (item instanceof MediaLinkItem) {
			MediaLinkItem link = (MediaLinkItem) item;
			if (isFolder(link)) {
				openFolder(link);
			} else if (link.locked) {
				linkItem = link;
				MobiiliTV.showAlert(13, "", Localizer.getString("QUERY_OPENWAPPAGE"), true);
			} else if (!rotatingMenu) {
				linkItem = link;
				setPopup(true);
				setBrowseCommands();
			} else {
				runAction(link, MediaLinkItem.getLastAction());
			}
		}
	}

	/**
	 * Runs a popup action by its flag bit: 0x10 play, 0x08 subscribe, 0x02 TV guide, 0x04
	 * details, 0x01 home page.
	 */
	private void runAction(MediaLinkItem link, int action) {
		linkItem = link;
		setPopup(false);
		setBrowseCommands();
		if (action == 0x10) {
			currentItem = link;
			MobiiliTV.tvCanvas.requestPlayback(false, true);
		} else if (action == 0x08) {
			requestService(RequestProcessor.needsLinkRefresh(link) ? link.badgeCount : 0);
		} else if (action == 0x02) {
			openGuide(link);
		} else if (action == 0x04) {
			request("func=GetData&linkdetails=1&link_id=" + link.channelIndex, "STATUS_REQUESTINGDETAILS");
		} else if (action == 0x01) {
			MobiiliTV.showAlert(16, "", Localizer.formatString("QUERY_OPENHOMEPAGE", new String[] { link.homePageUrl }), true);
		}
	}

	/**
	 * Back: closes a dialog-free view level by level, down to the root folder.
	 */
	private void back() {
		if (this == MobiiliTV.tvCanvas) {
			if (overlay != null) {
				overlay = null;
			} else {
				restoreAfterPlayback();
			}
		} else if (aboutVisible) {
			aboutVisible = false;
			setBrowseCommands();
		} else if (pendingContent != null) {
			pendingContent = null;
			detailMode = false;
			if (savedItems != null) {
				setProgramCommandsOrBack();
			} else {
				setBrowseCommands();
			}
		} else if (selectedProgram() != null) {
			selectedProgram().setSelected(false);
			detailMode = false;
			setBackCommands();
		} else if (savedItems != null) {
			swapDayLists(false);
			setBrowseCommands();
		} else if (rotatingMenu) {
			setPopup(false);
			setBrowseCommands();
		} else if (folder != null && folder != rootItem) {
			MediaLinkItem parent = (MediaLinkItem) RequestProcessor.links.get(new Integer(folder.listIndex));
			openFolder(parent);
		}
	}

	private void request(String query, String statusKey) {
		loadingFlag = true;
		setStatusMessage(Localizer.getString(statusKey));
		MobiiliTV.requestContent(query, this, Localizer.getString(statusKey), false, false);
	}

	private void requestService(int serviceId) {
		request("func=GetData&services=1&service_id=" + serviceId, "STATUS_REQUESTINGSERVICES");
	}

	//-----------------------------------------------------------------------
	//  Link details, services, home and WAP pages
	//-----------------------------------------------------------------------

	/**
	 * Shows the INFO text of the link chosen in the popup.
	 */
	protected void openLinkView(String summary) {
		ScrollableTextPanel view = new ScrollableTextPanel();
		view.title = linkItem != null ? linkItem.title : "";
		view.subtitle = linkItem != null ? linkItem.subtitle : null;
		view.body = summary != null ? summary : "";
		setStatusMessage(null);
		showView(view);
	}

	protected void openDefaultServiceDetails() {
		MobiiliTV.switchDisplay(this);
		requestService(0);
	}

	/**
	 * Orders the service shown with the billing option chosen.
	 */
	protected void subscribeSelected() {
		if (pendingContent instanceof ServiceDetailsView) {
			ServiceDetailsView service = (ServiceDetailsView) pendingContent;
			MobiiliTV.switchDisplay(this);
			request("func=Subscribe&service_id=" + service.itemIndex + "&billing_id=" + service.priceFlags[billingIndex], "STATUS_SUBSCRIBING");
		}
	}

	protected void openSelectedLink() {
		if (linkItem != null) {
			MobiiliTV.openUrl(linkItem.homePageUrl);
		}
	}

	//-----------------------------------------------------------------------
	//  TV guide and reminders
	//-----------------------------------------------------------------------

	private void openGuide(MediaLinkItem link) {
		currentItem = link;
		guideChannel = (EpgProgramItem) RequestProcessor.services.get(new Integer(link.programId));
		guideDay = RequestProcessor.dayStartMillis();
		searchingDays = false;
		requestGuideDay();
	}

	private void requestGuideDay() {
		epgMode = true;
		request("func=GetData&epg_id=" + currentItem.programId + "&start=" + RequestProcessor.formatDate(guideDay, 7, true, false), "STATUS_REQUESTINGEPG");
	}

	/**
	 * A guide day has arrived. Shows the channel's programs of guideDay, each once; with
	 * selectNow the program on air is selected. While searchingDays an empty day moves on to the
	 * next one in the same direction.
	 */
	protected void loadEpgDay(EpgProgramItem channel, boolean selectNow) {
		loadingFlag = false;
		setStatusMessage(null);
		Vector day = channel == null ? new Vector() : programsOfDay(channel, guideDay);
		if (day.size() == 0 && searchingDays) {
			if (++searchCount < SEARCH_DAYS) {
				guideDay = dayAfter(guideDay, searchStep);
				requestGuideDay();
				return;
			}
			// Nothing found: the day shown stays.
			searchingDays = false;
			guideDay = searchOrigin;
			MobiiliTV.showAlert(12, "", Localizer.getString("EPG_NOPROGRAMS"), false);
			return;
		}
		searchingDays = false;
		if (channel != null) {
			guideChannel = channel;
		}
		swapDayLists(true);
		items = day;
		epgLoading = day.size() == 0;
		selectedIndex = 0;
		topIndex = 0;
		for (int i = 0; selectNow && i < day.size(); i++) {
			if (((EpgProgramItem) day.elementAt(i)).isNowPlaying()) {
				selectedIndex = i;
			}
		}
		browsingMode = true;
		detailMode = false;
		setBackCommands();
		MobiiliTV.switchDisplay(this);
	}

	/**
	 * The programs of one channel that start within the TV day from dayStart, in time order. A day
	 * loaded again adds its programs to the channel once more, so each program id counts once and
	 * stands for the copy in RequestProcessor.epgs, which holds its details.
	 */
	protected static Vector programsOfDay(EpgProgramItem channel, long dayStart) {
		Vector day = new Vector();
		Vector seen = new Vector();
		long dayEnd = dayAfter(dayStart, 1);
		for (Enumeration e = channel.lines.elements(); e.hasMoreElements();) {
			EpgProgramItem program = (EpgProgramItem) e.nextElement();
			Integer id = new Integer(program.programId);
			if (program.startTime >= dayStart && program.startTime < dayEnd && !seen.contains(id)) {
				seen.addElement(id);
				EpgProgramItem stored = (EpgProgramItem) RequestProcessor.epgs.get(id);
				program = stored != null ? stored : program;
				int i = 0;
				while (i < day.size() && ((EpgProgramItem) day.elementAt(i)).startTime <= program.startTime) {
					i++;
				}
				day.insertElementAt(program, i);
			}
		}
		return day;
	}

	/**
	 * The 05:00 start of the TV day step days from day. A day of a daylight saving change has 23
	 * or 25 hours, so the step is in calendar days.
	 */
	private static long dayAfter(long day, int step) {
		return RequestProcessor.parseDateTime(RequestProcessor.formatDate(day + step * DAY_MILLIS, 1, true, false) + " 05:00:00", false);
	}

	private void guideKey(int action) {
		EpgProgramItem program = selectedProgram();
		if (program != null) {
			scroll(program, action);
		} else if (action == LEFT || action == RIGHT) {
			searchingDays = true;
			searchOrigin = guideDay;
			searchStep = action == LEFT ? -1 : 1;
			searchCount = 0;
			guideDay = dayAfter(guideDay, searchStep);
			requestGuideDay();
		} else if (items != null && items.size() > 0) {
			if (action == UP || action == DOWN) {
				selectedIndex = (selectedIndex + (action == UP ? items.size() - 1 : 1)) % items.size();
			} else if (action == FIRE) {
				program = (EpgProgramItem) items.elementAt(selectedIndex);
				program.setSelected(true);
				program.scrollOffset = 0;
				detailMode = true;
				if (program.body == null) {
					request("func=GetData&epgdetails=1&pid=" + program.programId, "STATUS_REQUESTINGDETAILS");
				} else {
					setProgramCommands(program);
				}
			}
		}
	}

	private void toggleReminder(EpgProgramItem program) {
		if (program == null) {
			return;
		}
		String key;
		if (program.hasReminder()) {
			key = program.removeReminder() ? "NOTIFICATION_REMINDERREMOVED" : "NOTIFICATION_REMINDERFAILED";
		} else {
			// The phone's alarm goes off five minutes before the program.
			key = program.addReminder(5) ? "NOTIFICATION_REMINDERADDED" : "NOTIFICATION_REMINDERFAILED";
		}
		MobiiliTV.showAlert(12, "", Localizer.formatString(key, new String[] { program.title }), false);
		setProgramCommands(program);
	}

	//-----------------------------------------------------------------------
	//  Settings
	//-----------------------------------------------------------------------

	private void openSettings() {
		settingsList = new IndexedList(Localizer.getString("SETTINGS_TITLE"), List.IMPLICIT);
		String[] keys = { "SETTINGS_CONNECTION_AUTO", "SETTINGS_CONNECTION_UMTS", "SETTINGS_CONNECTION_EDGE", "SETTINGS_CONNECTION_GPRS" };
		for (int i = 0; i < keys.length; i++) {
			settingsList.appendItem(Localizer.getString(keys[i]), i);
		}
		settingsList.setCurrentIndex(MobiiliTV.settingsVersion);
		settingsList.setSelectedIndex(MobiiliTV.settingsVersion, true);
		settingsList.addCommand(backCommand);
		settingsList.setCommandListener(this);
		MobiiliTV.switchDisplay(settingsList);
	}

	/**
	 * Stores the connection type as byte 0 of the settings record, which initialize reads at the
	 * next start.
	 */
	protected static void saveSettings(int version) {
		if (version < 0) {
			return;
		}
		byte[] data = new byte[] { (byte) version, MobiiliTV.settingsData[1], MobiiliTV.settingsData[2] };
		MobiiliTV.settingsData = data;
		MobiiliTV.loadSettings();
		RequestProcessor.saveRecord("MOBTV.settings", data, 1);
		// The rows' texts hold the bitrate notice of the old limit.
		MediaLinkItem.textCache.clear();
	}

	//-----------------------------------------------------------------------
	//  Playback
	//-----------------------------------------------------------------------

	/**
	 * Asks the server for a stream of currentItem. The quality is the highest bitrate within the
	 * chosen connection type; when that is above what the network carries, alert type 5 asks
	 * first (with ask), and limitToNetwork (its No) takes the highest bitrate the network carries.
	 * A link that needs a subscription offers the subscription instead.
	 */
	protected void requestPlayback(boolean limitToNetwork, boolean ask) {
		MediaLinkItem link = currentItem;
		if (link == null) {
			return;
		}
		if (RequestProcessor.needsLinkRefresh(link) || RequestProcessor.needsDefaultRefresh(link)) {
			zapping = false;
			MobiiliTV.mainCanvas.requestService(RequestProcessor.needsLinkRefresh(link) ? link.badgeCount : 0);
			return;
		}
		int limit = RequestProcessor.brLimitForNetwork();
		int bitrate = bestBitrate(link, limit);
		int network = RequestProcessor.currentBrLimit();
		int lower = bestBitrate(link, limit == -1 ? network : Math.min(limit, network));
		if (bitrate < 0 || !link.isActionable()) {
			zapping = false;
			MobiiliTV.showAlert(14, "", Localizer.getString("NOTIFICATION_NOSUITABLEBITRATE"), false);
			return;
		}
		if (lower >= 0 && lower < bitrate) {
			if (ask) {
				MobiiliTV.showAlert(5, "", Localizer.formatString("QUERY_PLAYBACK", new String[] { "" + bitrate, "" + lower }), true);
				return;
			}
			if (limitToNetwork) {
				bitrate = lower;
			}
		}
		requestMedia(link, bitrate);
	}

	/**
	 * The highest bitrate of the link within limit (-1: any), or -1 when none is.
	 */
	protected static int bestBitrate(MediaLinkItem link, int limit) {
		int best = -1;
		for (int i = 0; i <= link.maxBitrateIndex; i++) {
			if ((limit == -1 || link.bitrates[i] <= limit) && link.bitrates[i] > best) {
				best = link.bitrates[i];
			}
		}
		return best;
	}

	/**
	 * The next bitrate of the link above (up) or below the current one that the chosen connection
	 * type allows, or -1 when there is none.
	 */
	protected static int nextBitrate(MediaLinkItem link, int current, boolean up) {
		int next = -1;
		for (int i = 0; i <= link.maxBitrateIndex; i++) {
			int bitrate = link.bitrates[i];
			if (link.isBitrateAvailable(i) && (up ? bitrate > current && (next < 0 || bitrate < next) : bitrate < current && bitrate > next)) {
				next = bitrate;
			}
		}
		return next;
	}

	/**
	 * The next (step 1) or previous (step -1) link of the list after link that can be played,
	 * going round the end; null when no other can.
	 */
	protected static MediaLinkItem nextPlayable(Vector list, MediaLinkItem link, int step) {
		int index = list.indexOf(link);
		for (int i = 1; i < list.size(); i++) {
			Object item = list.elementAt(((index + step * i) % list.size() + list.size()) % list.size());
			if (item instanceof MediaLinkItem && item != link && ((MediaLinkItem) item).isActionable()) {
				return (MediaLinkItem) item;
			}
		}
		return null;
	}

	private void requestMedia(MediaLinkItem link, int bitrate) {
		loadingFlag = true;
		MobiiliTV.mainCanvas.setStatusMessage(Localizer.getString("STATUS_REQUESTINGMEDIA"));
		MobiiliTV.requestContent("func=GetMedia&link_id=" + link.channelIndex + "&bitrate=" + bitrate, this, Localizer.getString("STATUS_REQUESTINGMEDIA"), false, true);
	}

	protected void setQualityForBitrate(int bitrate) {
		currentBitrate = bitrate;
	}

	protected void setPendingUrl(String url) {
		pendingUrl = url;
	}

	/**
	 * Plays pendingUrl on this canvas. A player that fails shows the error and offers the FAQ.
	 */
	protected void startPlayback() {
		stopPlayer();
		loadingFlag = false;
		zapping = false;
		seekMode = false;
		MobiiliTV.mainCanvas.setStatusMessage(null);
		try {
			player = Manager.createPlayer(pendingUrl);
			player.addPlayerListener(this);
			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");
			if (videoControl != null) {
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
				placeVideo();
				videoControl.setVisible(true);
			}
			setVolume(0);
			paused = false;
			player.start();
		} catch (Exception ex) {
			playerFailed(ex);
			return;
		}
		browsingMode = false;
		setPopup(false);
		setCommandSet(new Command[] { backCommand, helpCommand });
		MobiiliTV.switchDisplay(this);
		repaint();
	}

	private void playerFailed(Throwable ex) {
		stopPlayer();
		MobiiliTV.showThrowable(ex);
		MobiiliTV.showAlert(7, "", Localizer.getString("QUERY_FAILEDTOPLAY"), true);
	}

	private void placeVideo() {
		if (videoControl != null) {
			try {
				int top = fullScreen ? 0 : TITLE_HEIGHT;
				videoControl.setDisplayLocation(0, top);
				videoControl.setDisplaySize(getWidth(), getHeight() - top - (fullScreen ? 0 : STATUS_HEIGHT));
			} catch (Exception ex) {
			}
		}
	}

	private static void setVolume(int change) {
		volumeLevel = Math.max(0, Math.min(100, volumeLevel + change));
		VolumeControl volume = player == null ? null : (VolumeControl) player.getControl("VolumeControl");
		if (volume != null) {
			volume.setLevel(volumeLevel);
		}
	}

	protected void stopPlayer() {
		Player stopped = player;
		player = null;
		videoControl = null;
		if (stopped != null) {
			try {
				stopped.close();
			} catch (Exception ex) {
			}
		}
	}

	private void playbackKey(int keyCode, int action) {
		if (keyCode == KEY_NUM5 || action == FIRE) {
			togglePause();
		} else if (keyCode == KEY_NUM0) {
			fullScreen = !fullScreen;
			setFullScreenMode(fullScreen);
			placeVideo();
		} else if ((keyCode == KEY_NUM1 || keyCode == KEY_NUM3) && currentItem != null) {
			int bitrate = nextBitrate(currentItem, currentBitrate, keyCode == KEY_NUM3);
			if (bitrate >= 0) {
				seekMode = true;
				requestMedia(currentItem, bitrate);
			}
		} else if (action == UP || action == DOWN) {
			setVolume(action == UP ? 10 : -10);
		} else if ((action == LEFT || action == RIGHT) && items != null) {
			MediaLinkItem next = nextPlayable(savedItems != null ? savedItems : items, currentItem, action == LEFT ? -1 : 1);
			if (next != null) {
				zapping = true;
				currentItem = next;
				requestPlayback(true, false);
			}
		}
	}

	private void togglePause() {
		try {
			if (player != null && player.getState() == Player.STARTED) {
				player.stop();
				paused = true;
			} else if (player != null) {
				player.start();
				paused = false;
			}
		} catch (Exception ex) {
			playerFailed(ex);
		}
	}

	public void playerUpdate(Player source, String event, Object data) {
		if (source != player) {
			return;
		}
		if (PlayerListener.ERROR.equals(event)) {
			playerFailed(new Exception(String.valueOf(data)));
		} else if (PlayerListener.END_OF_MEDIA.equals(event)) {
			restoreAfterPlayback();
		}
		repaint();
	}

	/**
	 * The protocols the phone's player takes, such as "http rtsp".
	 */
	protected String getSupportedFormats() {
		String[] protocols = Manager.getSupportedProtocols(null);
		StringBuffer formats = new StringBuffer();
		for (int i = 0; protocols != null && i < protocols.length; i++) {
			formats.append(protocols[i]).append(' ');
		}
		return formats.toString().trim();
	}

	/**
	 * The screen d is back after an alert or after the MIDlet was paused: playback that the user
	 * did not pause goes on.
	 */
	protected void onAlertDismissed(Displayable d) {
		if (d == MobiiliTV.mainCanvas) {
			// An alert queued while a timed notice was up waits for no command: it shows now. The
			// queue is looked at once the display has made this screen current.
			MobiiliTV.getDisplay().callSerially(new Runnable() {
				public void run() {
					MobiiliTV.showQueuedAlert();
				}
			});
		}
		if (d != MobiiliTV.tvCanvas || paused) {
			return;
		}
		try {
			if (player == null && pendingUrl != null && !browsingMode) {
				startPlayback();
			} else if (player != null && player.getState() != Player.STARTED) {
				player.start();
			}
		} catch (Exception ex) {
			playerFailed(ex);
		}
	}

	/**
	 * The phone may close the MIDlet to open a page, so the player stops first.
	 */
	protected void prepareForPlatformRequest() {
		if (player != null) {
			restoreAfterPlayback();
		}
	}

	/**
	 * Stops the player when the TV canvas goes off screen. A display may report the canvas hidden
	 * after it was shown anew, as when playback restarts on it, and then it keeps playing.
	 */
	protected void hideNotify() {
		try {
			if (this == MobiiliTV.tvCanvas && MobiiliTV.getDisplay().getCurrent() != this && player != null && player.getState() == Player.STARTED) {
				player.stop();
			}
		} catch (Exception ex) {
		}
	}

	protected void showNotify() {
		MobiiliTV.displayThread = Thread.currentThread();
		onAlertDismissed(this);
	}

	//-----------------------------------------------------------------------
	//  Painting
	//-----------------------------------------------------------------------

	/**
	 * Dims a rectangle with the half-transparent tile 20 and its mask 42.
	 */
	protected void paintScrim(Graphics g, int x, int y, int w, int h) {
		if (scrimTile == null) {
			scrimTile = MobiiliTV.settingsRequest.getItem(20, null).applyAlpha(MobiiliTV.settingsRequest.getItem(42, null));
		}
		if (scrimTile == null) {
			return;
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += scrimTile.getHeight()) {
			for (int tx = x; tx < x + w; tx += scrimTile.getWidth()) {
				g.drawImage(scrimTile, tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		if (this == MobiiliTV.tvCanvas) {
			paintPlayer(g, w, h);
			return;
		}
		g.setColor(MobiiliTV.getHexProperty("COLORS_MAIN_BG"));
		g.fillRect(0, 0, w, h);
		String title = MobiiliTV.instance.getAppProperty("MIDlet-Name");
		if (savedItems != null && guideChannel != null) {
			title = guideChannel.title + " " + Localizer.formatDate(guideDay);
		} else if (folder != null && folder.title != null) {
			title = folder.title;
		}
		paintBar(g, 0, 0, w, TITLE_HEIGHT, 0, title, boldFont);
		// The worker's text stands until its next command, so it shows only while the worker is busy.
		boolean busy = RequestProcessor.busy && statusText != null;
		String status = busy ? statusText : statusMessage;
		paintBar(g, 0, h - STATUS_HEIGHT, w, STATUS_HEIGHT, 1, status, plainFont);
		if (status != null && (loadingFlag || busy)) {
			Image frame = MobiiliTV.settingsRequest.getItem(2 + iconOffset, this).getImage();
			if (frame != null) {
				g.drawImage(frame, w - 1, h - STATUS_HEIGHT + 1, Graphics.TOP | Graphics.RIGHT);
			}
		}
		int top = TITLE_HEIGHT;
		int height = h - TITLE_HEIGHT - STATUS_HEIGHT;
		g.setClip(0, top, w, height);
		if (aboutVisible) {
			paintText(g, top, w, MobiiliTV.instance.getAppProperty("MIDlet-Name"),
					Localizer.formatString("ABOUT_TEXT", new String[] { MobiiliTV.instance.getAppProperty("MIDlet-Vendor"), MobiiliTV.appVersion }));
		} else if (pendingContent instanceof ScrollableTextPanel) {
			((ScrollableTextPanel) pendingContent).paint(g, top, w, height);
		} else if (pendingContent != null) {
			pendingContent.paintExpandable(g, 0, top, w, height, boldFont, plainFont, true, 0, false);
		} else if (savedItems != null && epgLoading) {
			paintText(g, top, w, null, Localizer.getString("EPG_NOPROGRAMS"));
		} else if (selectedProgram() != null) {
			selectedProgram().paintExpandable(g, 0, top, w, height, plainFont, boldFont, true, selectedIndex, false);
		} else if (items != null) {
			paintRows(g, top, w, height);
		}
		g.setClip(0, 0, w, h);
		if (dialogVisible && dialogText != null) {
			paintText(g, h / 4, w, dialogTitle, dialogText);
		}
	}

	/**
	 * Paints the rows from topIndex, first moving topIndex so that the selected row fits.
	 */
	private void paintRows(Graphics g, int top, int w, int height) {
		if (selectedIndex < topIndex) {
			topIndex = selectedIndex;
		}
		while (topIndex < selectedIndex && rowsHeight(topIndex, selectedIndex, w, height) > height) {
			topIndex++;
		}
		int y = top;
		for (int i = topIndex; i < items.size() && y < top + height; i++) {
			y += paintRow(g, i, y, w, height);
		}
	}

	private int rowsHeight(int from, int to, int w, int height) {
		int sum = 0;
		for (int i = from; i <= to; i++) {
			sum += paintRow(null, i, 0, w, height);
		}
		return sum;
	}

	private static int paintRow(Graphics g, int i, int y, int w, int height) {
		TextPanel item = (TextPanel) items.elementAt(i);
		if (item instanceof MediaLinkItem) {
			return ((MediaLinkItem) item).paintExpandable(g, 0, y, w, height, boldFont, plainFont, i == selectedIndex, 0, true);
		}
		return item.paintExpandable(g, 0, y, w, height, plainFont, boldFont, i == selectedIndex, i, false);
	}

	private static void paintBar(Graphics g, int x, int y, int w, int h, int imageId, String text, Font font) {
		Image background = MobiiliTV.settingsRequest.getItem(imageId, null).getImage();
		if (background != null) {
			for (int tx = x; tx < x + w; tx += background.getWidth()) {
				g.drawImage(background, tx, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (text != null) {
			g.setFont(font);
			g.setColor(MobiiliTV.getHexProperty("COLORS_TITLE_TEXT"));
			g.drawString(MediaLinkItem.truncateText(text, font, w - 22), x + 3, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * A framed box with a bold title and wrapped text, for the dialog and the About view.
	 */
	private static void paintText(Graphics g, int y, int w, String title, String text) {
		String[] lines = EpgProgramItem.splitLines(text, TextPanel.computeLineLengths(text, plainFont, w - 16));
		int h = (title != null ? boldFont.getHeight() : 0) + lines.length * plainFont.getHeight() + 8;
		g.setColor(MobiiliTV.getHexProperty("COLORS_DIALOG_BG"));
		g.fillRect(4, y + 4, w - 8, h);
		g.setColor(MobiiliTV.getHexProperty("COLORS_DIALOG_BORDER"));
		g.drawRect(4, y + 4, w - 9, h);
		int ty = y + 8;
		if (title != null) {
			g.setFont(boldFont);
			g.drawString(MediaLinkItem.truncateText(title, boldFont, w - 16), 8, ty, Graphics.TOP | Graphics.LEFT);
			ty += boldFont.getHeight();
		}
		g.setFont(plainFont);
		g.setColor(MobiiliTV.getHexProperty("COLORS_BODY_TEXT"));
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 8, ty, Graphics.TOP | Graphics.LEFT);
			ty += plainFont.getHeight();
		}
	}

	/**
	 * The TV canvas: the picture area (the phone's player draws into it), the channel and its
	 * program on air above, the player state below, and the help over it.
	 */
	private void paintPlayer(Graphics g, int w, int h) {
		g.setColor(MobiiliTV.getHexProperty("COLORS_PLAYER_BG"));
		g.fillRect(0, 0, w, h);
		if (overlay != null) {
			g.setColor(MobiiliTV.getHexProperty("COLORS_MAIN_BG"));
			g.fillRect(0, 0, w, h);
			g.setFont(boldFont);
			g.setColor(MobiiliTV.getHexProperty("COLORS_TITLE_TEXT"));
			g.drawString(overlay.title, 3, 2, Graphics.TOP | Graphics.LEFT);
			overlay.paintExpandable(g, 0, boldFont.getHeight() + 4, w, h, boldFont, plainFont, false, 0, true);
			return;
		}
		if (fullScreen || currentItem == null) {
			return;
		}
		String title = currentItem.title;
		EpgProgramItem program = RequestProcessor.findCurrentEpg((EpgProgramItem) RequestProcessor.services.get(new Integer(currentItem.programId)));
		if (program != null) {
			title = title + ": " + program.title;
		}
		String state;
		if (loadingFlag || zapping || seekMode || player == null) {
			state = Localizer.getString("PLAYER_CONNECTING");
		} else if (paused) {
			state = Localizer.getString("PLAYER_PAUSED");
		} else {
			state = Localizer.formatString("PLAYER_PLAYING", new String[] { "" + currentBitrate });
		}
		state = state + "  " + Localizer.formatString("PLAYER_VOLUME", new String[] { "" + volumeLevel });
		g.setColor(MobiiliTV.getHexProperty("COLORS_PLAYER_TEXT"));
		g.setFont(boldFont);
		g.drawString(MediaLinkItem.truncateText(title, boldFont, w - 6), 3, 2, Graphics.TOP | Graphics.LEFT);
		g.setFont(plainFont);
		g.drawString(MediaLinkItem.truncateText(state, plainFont, w - 6), 3, h - STATUS_HEIGHT + 2, Graphics.TOP | Graphics.LEFT);
	}
}
