/*
 * Tests link details, the home and WAP pages and a paid link on one emulated phone with the master
 * subscription paid, started once through PhoneTest. Opening a page ends in
 * MIDlet.platformRequest, which the headless emulator reports as a message. The listener collects
 * those texts in messages, and the tests wait for the expected URL to appear there. Each test
 * leaves the main canvas current again for the next one.
 */
package com.cyvalor.mobiletv.midp;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Jobs 7 (link details) and 9 (home and WAP page), and job 8's paid link once subscribed. */
public class LinkPageTest extends PhoneTest {
    /**
     * A Vector, whose methods are synchronized, since the listener may add from another thread
     * while a test reads toString.
     */
    static final Vector<String> messages = new Vector<>();
    static Path data;

    @BeforeClass
    public static void startSubscribed() throws Exception {
        // Headless MicroEmulator answers MIDlet.platformRequest with this message
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        // Temporary copy, deleted after the class.
        data = Files.createTempFile("links", ".txt"); // a long INFO
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/tvserver.txt")), StandardCharsets.UTF_8)
                .replaceAll("(INFO=.*)", "$1" + " Lisää tietoa saat asiakaspalvelusta.".repeat(10)).getBytes(StandardCharsets.UTF_8));
        start(data.toString(), Emulator.MASTER, new String[] { "5", "50", "31-12-2030 23:59:59" }); // paid: services 0 and 5
        // Waits for the four rows of the subscribed list before any test runs.
        Emulator.waitFor(() -> rows() != null && rows().size() == 4, 10000);
    }

    @AfterClass
    public static void deleteData() throws Exception {
        Files.delete(data);
    }

    @Test
    public void linkDetailsScrollAndBack() {
        toRoot();
        select(2); // link 21: Details
        popup(0);
        waitIdle();
        assertTrue(requested("func=GetData&linkdetails=1&link_id=21"));
        // pendingContent holds the details view while it is shown, and Back sets it to null.
        Object view = phone.get(CANVAS, "pendingContent");
        assertEquals("Tietoa MobiiliTV:stä", phone.get(view, "title"));
        assertTrue(((String) phone.get(view, "body")).startsWith("MobiiliTV tuo televisiokanavat puhelimeesi."));
        assertEquals(List.of("Takaisin"), labels());
        phone.screen();
        phone.press("DOWN");
        // One DOWN scrolls the long INFO text by 2.
        assertEquals(2, phone.get(view, "scrollOffset"));
        phone.press("UP");
        assertEquals(0, phone.get(view, "scrollOffset"));
        phone.command("Takaisin");
        assertNull(phone.get(CANVAS, "pendingContent"));
        // Back returns to the row the details came from and drops Back from the commands.
        assertEquals(2, phone.get(CANVAS, "selectedIndex"));
        assertFalse(labels().contains("Takaisin"));
    }

    @Test
    public void homePageAndWapPageOpenThroughPlatformRequest() {
        String server = (String) phone.get(APP, "serverUrl"); // http://127.0.0.1:port/MobileTVServer
        // The home page sits on the same host and port as the server, with its own path in place
        // of /MobileTVServer.
        String home = server.replace("/MobileTVServer", "/koti/uutiset.html");
        runAction(0, 2); // link 11: Play, TV guide, Home page
        // The type 16 query names the URL, and answering Yes passes it to platformRequest.
        assertEquals("Avataanko kotisivu " + home + "?", answer(16, "yesCommand").getString());
        Emulator.waitFor(() -> messages.toString().contains("following URL: " + home), 5000);
        Emulator.waitFor(() -> phone.current() == main(), 5000);
        toRoot();
        select(3); // link 30, locked
        phone.press("SELECT");
        // A locked link offers its WAP page through a type 13 query.
        assertEquals("Tämä sisältö avautuu WAP-sivulla. Avataanko se?", answer(13, "yesCommand").getString());
        Emulator.waitFor(() -> messages.toString().contains("following URL: " + server + "/MobileTVDocs/wap.jsp"), 5000);
        Emulator.waitFor(() -> phone.current() == main(), 5000);
    }

    @Test
    public void paidLinkPlaysWhenSubscribed() {
        // With the subscriptions paid, needsDefaultRefresh(null) is false.
        assertFalse((Boolean) phone.call(RP, "needsDefaultRefresh", (Object) null)); // no master query at login
        runAction(3, 0); // link 14: Play, TV guide
        Emulator.waitFor(() -> phone.current() == phone.get(APP, "tvCanvas"), 10000);
        // The playback request carries link 14 and a bitrate of 300.
        assertTrue(requested("func=GetMedia&link_id=14&bitrate=300"));
        phone.command("Takaisin");
        Emulator.waitFor(() -> phone.current() == main(), 5000);
    }
}
