/*
 * Drives channel playback in one shared emulator: keys and commands go through the phone, and the
 * program's private fields and methods are read, set and called by class and field name.
 * Everything printed to System.out is copied into requests, so a test checks that the TV server
 * got a request by searching that text. The buffer is never cleared, so a match may come from an
 * earlier test in the class. defaults sets connection type and network before each test, and
 * backToList clears alerts, pause and playback after it.
 */
package com.cyvalor.mobiletv.midp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 4: watching a channel on tvCanvas, and the rules it rests on: bitrates, zapping, player states, errors, paid links, resume. */
public class PlaybackTest {
    /**
     * Class names that phone.get, phone.set and phone.call take to reach the program's fields and
     * methods by name.
     */
    private static final String APP = "com.cyvalor.mobiletv.midp.MobiiliTV", PC = "com.cyvalor.mobiletv.midp.PlayerCanvas",
            RP = "com.cyvalor.mobiletv.midp.RequestProcessor";
    /**
     * The values javax.microedition.media.Player gives its STARTED, PREFETCHED and CLOSED states,
     * compared with what getState returns.
     */
    private static final int STARTED = 400, PREFETCHED = 300, CLOSED = 0;
    /** The TV server's log: a line per request. */
    private static final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    /**
     * Shared by every test in the class: started once in start and stopped in stop.
     */
    private static Emulator phone;

    @BeforeClass
    public static void start() {
        // The original stream is kept so output still reaches the console while it is copied.
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                // Each byte goes into the request log and on to the console.
                requests.write(b);
                out.write(b);
            }
        }, true));
        // The emulator starts only after System.out is replaced, so output from login on is
        // captured.
        phone = Emulator.start();
        Emulator.waitFor(() -> phone.current() instanceof Alert, 15000); // the master subscription query at login
        phone.command("Ei");
        // Waiting for items as well means the first rows have arrived before any test presses a
        // key.
        Emulator.waitFor(() -> phone.current() == main() && phone.get(PC, "items") != null, 10000);
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    /**
     * Runs before each test, so a test that changes connection type or network leaves nothing for
     * the next.
     */
    @Before
    public void defaults() {
        phone.set(APP, "settingsVersion", 0); // connection type automatic: BR_LIMIT_UNLIMITED 384
        phone.set(RP, "networkType", 3); // GPRS: the network carries BR_LIMIT_GPRS 30
    }

    @After
    public void backToList() { // leaves no alert, player or tvCanvas to the next test
        ((Vector<?>) phone.get(APP, "alertStack")).clear();
        phone.set(PC, "paused", false);
        // setCurrent is made on the display thread through onUi, so the main canvas is current
        // before restoreAfterPlayback runs.
        phone.onUi(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent((Displayable) main()));
        ui(main(), "restoreAfterPlayback");
    }

    private static Object main() {
        return phone.get(APP, "mainCanvas");
    }

    private static Object tv() {
        return phone.get(APP, "tvCanvas");
    }

    /**
     * links maps a link id to its item; the int is boxed to Integer, so link(11) finds the entry
     * with key 11, or null if none is loaded.
     */
    private static Object link(int id) {
        return ((Hashtable<?, ?>) phone.get(RP, "links")).get(id);
    }

    private static Object player() {
        return phone.get(PC, "player");
    }

    /**
     * A plain substring search over everything printed since the class started, so the text need
     * only be part of a logged line.
     */
    private static boolean sent(String request) {
        return requests.toString().contains(request);
    }

    private static void waitSent(String request) {
        Emulator.waitFor(() -> sent(request), 10000);
    }

    /** Calls the method on the display thread, then lets the screen change it asked for happen. */
    private static void ui(Object target, String method, Object... args) {
        phone.onUi(() -> phone.call(target, method, args));
        phone.onUi(() -> { });
    }

    /** Waits for tvCanvas shown with a new player started and reading its stream. */
    private static Object playing(Object old) {
        // player() != old lets the wait pass only for a player other than old; with null any
        // player passes. bytesRead above zero shows the stream is being read, not just that the
        // state is STARTED.
        Emulator.waitFor(() -> phone.current() == tv() && player() != old && (int) phone.call(player(), "getState") == STARTED
                && (long) phone.get(player(), "bytesRead") > 0, 15000);
        return player();
    }

    private static void listShown() {
        Emulator.waitFor(() -> phone.current() == main(), 5000);
    }

    private static void alert(int type) {
        // Waits for any Alert and then checks its type, so an alert of another type fails at once
        // instead of being waited out.
        Emulator.waitFor(() -> phone.current() instanceof Alert, 5000);
        assertEquals(type, phone.get(APP, "currentAlertType"));
    }

    @Test
    public void playsChannelFromPopupWithPlaybackKeys() {
        phone.press("SELECT"); // opens folder 10
        assertEquals(link(11), ((Vector<?>) phone.get(PC, "items")).get(0));
        phone.press("SELECT"); // the actions popup of link 11
        phone.screen(); // lays the popup out: Play first
        phone.press("SELECT");
        alert(5); // 300 kbit/s is above the 30 the network carries
        phone.command("Ei");
        // Declining the type 5 query sends the request at 24, within the network's 30.
        waitSent("func=GetMedia&link_id=11&bitrate=24");
        Object first = playing(null);
        // The stream request carries the same bitrate as the GetMedia request.
        assertTrue(sent("GET /stream/11 bitrate=24"));
        Object video = phone.call(first, "getControl", "VideoControl");
        assertTrue((boolean) phone.get(video, "visible"));

        // Key 5 pauses the player to PREFETCHED; a second press starts it again.
        phone.press("5");
        assertEquals(PREFETCHED, phone.call(first, "getState"));
        phone.press("5");
        assertEquals(STARTED, phone.call(first, "getState"));
        // Key 0 toggles full screen: the video moves to y 0, and back to y 20 on the second press.
        phone.press("0");
        assertTrue((boolean) phone.get(PC, "fullScreen"));
        assertEquals(0, phone.get(video, "y"));
        phone.press("0");
        assertEquals(20, phone.get(video, "y"));

        // Key 3 asks for the same link at 64; the new player replaces the first, which ends up
        // closed.
        phone.press("3");
        waitSent("func=GetMedia&link_id=11&bitrate=64");
        Object second = playing(first);
        assertEquals(CLOSED, phone.call(first, "getState"));

        phone.press("UP");
        assertEquals(70, phone.call(phone.call(second, "getControl", "VolumeControl"), "getLevel"));

        // RIGHT moves to the next link, 12, and requests it at 24.
        phone.press("RIGHT");
        assertEquals(link(12), phone.get(PC, "currentItem"));
        waitSent("func=GetMedia&link_id=12&bitrate=24");
        Object third = playing(second);
        assertTrue(sent("GET /stream/12 bitrate=24"));

        // Ohje puts a PlaybackHelp overlay on tvCanvas; screen() paints it before Back is pressed.
        phone.command("Ohje");
        assertEquals("PlaybackHelp", phone.get(PC, "overlay").getClass().getSimpleName());
        phone.screen();
        phone.command("Takaisin"); // closes the help only
        assertNull(phone.get(PC, "overlay"));
        assertEquals(third, player());
        // The second Back leaves tvCanvas: the list returns, player() is null and the third player
        // is closed.
        phone.command("Takaisin");
        listShown();
        assertNull(player());
        assertEquals(CLOSED, phone.call(third, "getState"));
    }

    @Test
    public void bitrateFollowsConnectionTypeAndNetwork() {
        phone.set(APP, "settingsVersion", 1); // UMTS: 128
        phone.set(RP, "networkType", 1); // the network carries 128 too: no question
        phone.set(PC, "currentItem", link(11));
        // With connection type and network both at 128, no alert comes and GetMedia asks for 128.
        ui(tv(), "requestPlayback", false, true);
        waitSent("func=GetMedia&link_id=11&bitrate=128");
        Object first = playing(null);

        phone.set(APP, "settingsVersion", 0); // 300 is above the network's 128: type 5, and Yes plays 300
        ui(tv(), "requestPlayback", false, true);
        alert(5);
        phone.command("Kyllä");
        waitSent("func=GetMedia&link_id=11&bitrate=300");
        playing(first);
        // Returns to the list as backToList does, before the next request.
        ui(main(), "restoreAfterPlayback");

        phone.set(APP, "settingsVersion", 3); // GPRS: 30; link 15 has only 128 and 300
        phone.set(PC, "currentItem", link(15));
        ui(tv(), "requestPlayback", false, true);
        // No bitrate of link 15 fits under 30, so alert type 14 appears instead of a request.
        alert(14);
        phone.command("OK");
        // sent searches the whole class run's log, so this shows no test so far asked for link 15.
        assertFalse(sent("GetMedia&link_id=15"));
        listShown();
    }

    @Test
    public void playerFailureShowsErrorThenOffersFaq() {
        // The player for this URL cannot start: the error alert comes, no player is kept, and the
        // FAQ query follows after OK.
        ui(tv(), "setPendingUrl", "rtsp://127.0.0.1/x");
        ui(tv(), "startPlayback");
        alert(14);
        assertEquals("Puhelin ei tue lähetystä (0).", ((Alert) phone.current()).getString()); // PLAYERERROR_NOTSUPPORTED
        // The FAQ query, type 7, waits on alertStack behind the error and shows once OK is
        // pressed.
        assertEquals(7, ((Vector<?>) phone.get(APP, "alertStack")).lastElement()); // the FAQ query waits
        assertNull(player());
        phone.command("OK");
        alert(7);
        phone.command("Ei");
        listShown();
    }

    @Test
    public void paidLinkOffersSubscriptionInsteadOfMedia() {
        // Link 14 is paid: asking to play it sends GetData for service 5 and sets pendingContent
        // to item 5, with no GetMedia and no player.
        phone.set(PC, "currentItem", link(14));
        ui(tv(), "requestPlayback", false, true);
        waitSent("func=GetData&services=1&service_id=5");
        Emulator.waitFor(() -> phone.get(PC, "pendingContent") != null, 10000);
        assertEquals(5, phone.get(phone.get(PC, "pendingContent"), "itemIndex"));
        assertFalse(sent("GetMedia&link_id=14"));
        assertNull(player());
    }

    @Test
    public void resumeRestartsStoppedPlayerAndPageRequestStopsIt() throws Exception {
        phone.set(PC, "currentItem", link(13));
        ui(tv(), "requestPlayback", true, false);
        Object p = playing(null);
        phone.call(p, "stop"); // the phone stopped it while the MIDlet was paused
        // Calling startApp as the platform does on resume starts the stopped player again.
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(STARTED, phone.call(p, "getState"));
        // prepareForPlatformRequest closes the player and returns to the list.
        ui(main(), "prepareForPlatformRequest");
        assertEquals(CLOSED, phone.call(p, "getState"));
        listShown();
    }
}
