/*
 * Feeds hand-written server answers straight to processResponse of the running program's
 * RequestProcessor and reads, by field name, the tables it fills: providers, subscriptions,
 * services, links and epgs. The emulator starts once and the login alert is declined first, so the
 * tables already hold the client data when the tests add theirs. Each test uses its own ids (71 to
 * 79, 7801, 7802) so its records are found by id.
 */
package com.cyvalor.mobiletv.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** RequestProcessor.processResponse on hand-made server answers, run by the program's own instance. */
public class ResponseParsingTest {
    private static final String RP = "com.cyvalor.mobiletv.midp.RequestProcessor";
    /**
     * One emulator for all tests; records parsed by one test stay in the tables for the next.
     */
    private static Emulator phone;

    @BeforeClass
    public static void start() {
        phone = Emulator.start();
        Emulator.waitFor(() -> phone.current() instanceof Alert, 15000); // client data loaded: the master subscription query
        phone.command("Ei");
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    /** The answer of these lines (CRLF after each) to the query, as the server sends it. */
    private static boolean parse(String query, String... lines) {
        // Lines are joined with CRLF and one more CRLF ends the last, then encoded as UTF-8 to
        // match the content type passed below: "A", "B" becomes "A\r\nB\r\n".
        byte[] answer = (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8);
        // Calls processResponse on the object in RequestProcessor.instance and returns its
        // boolean, false for a non-OK status as the second test shows.
        return (Boolean) phone.call(phone.get(RP, "instance"), "processResponse", answer, query, "text/plain; charset=UTF-8");
    }

    private static Object table(String name, int id) {
        // Looks the record up by the id its section gave it; null when none was made.
        return ((Hashtable<?, ?>) phone.get(RP, name)).get(id);
    }

    @Test
    public void sectionsAndKeysLandInTheirTables() {
        assertTrue(parse("func=GetData", "STATUS=OK",
                "[PROVIDERS]", "PROVIDER_ID=71", "NAME=Eka", "PROVIDER_ID=72", "NAME=Toka", "ICONS_CHKSUM=99",
                "[SUBSCRIPTIONS]", "SERVICE_ID=73", "BUNDLE_ID=7", "EXPIRES=31-12-2030 23:59:59",
                "[EPGLIST]", "EPG_ID=74", "TITLE=Opas",
                "[LINKS]", "LINK_ID=75", "TITLE=Linkki", "PARENT_ID=10", "ORDER=2.7", "TYPE=O", "VIEW_ID=76", "TITLE=Lukittu",
                "[UUTISET]", "TITLE=Ohita", "PROVIDER_ID=77"));
        // Attribute keys write the record their section opened last.
        assertEquals("Eka", phone.get(table("providers", 71), "label"));
        // ICONS_CHKSUM follows PROVIDER_ID=72, so 99 becomes 72's timestamp and 71 keeps 0.
        assertEquals(0L, phone.get(table("providers", 71), "timestamp"));
        assertEquals("Toka", phone.get(table("providers", 72), "label"));
        assertEquals(99L, phone.get(table("providers", 72), "timestamp"));
        // BUNDLE_ID=7 goes into the subscription's priority.
        assertEquals(7, phone.get(table("subscriptions", 73), "priority"));
        // EXPIRES, day-month-year with a time, lands in updatedAt as milliseconds, here later than
        // now.
        assertTrue((Long) phone.get(table("subscriptions", 73), "updatedAt") > System.currentTimeMillis());
        assertEquals("Opas", phone.get(table("services", 74), "title"));
        Object link = table("links", 75);
        assertEquals("Linkki", phone.get(link, "title"));
        // PARENT_ID gives listIndex, and ORDER=2.7 gives rowIndex 2, the fraction dropped.
        assertEquals(10, phone.get(link, "listIndex"));
        assertEquals(2, phone.get(link, "rowIndex"));
        assertEquals(1, phone.get(link, "linkType")); // O: on demand
        assertEquals(false, phone.get(link, "locked"));
        // VIEW_ID opens a link record too, with locked set; the TITLE after it names that record.
        assertEquals(true, phone.get(table("links", 76), "locked")); // VIEW_ID
        // The unknown section's keys go nowhere.
        assertEquals("Lukittu", phone.get(table("links", 76), "title"));
        // PROVIDER_ID=77 under [UUTISET] makes no provider.
        assertNull(table("providers", 77));
    }

    @Test
    public void nonOkStatusStopsWithItsMessage() {
        // A STATUS other than OK makes processResponse return false and shows the status text in
        // an alert; the LINKDETAILS after it opens nothing.
        assertFalse(parse("func=GetData&linkdetails=1&link_id=21", "STATUS=Palvelu on suljettu", "[LINKDETAILS]", "LINK_ID=21", "INFO=Ei näytetä"));
        assertEquals("Palvelu on suljettu", ((Alert) phone.current()).getString());
        assertNull(phone.get("com.cyvalor.mobiletv.midp.PlayerCanvas", "pendingContent")); // no link view opened
    }

    @Test
    public void epgProgramsStartAtDateAndTimeAndLastTheirDuration() {
        // DATE and TIME come before the PID whose start they set; TITLE and DURATION then fill
        // that program.
        parse("func=GetData", "STATUS=OK", "[EPGLIST]", "EPG_ID=78", "TITLE=Kanava",
                "[EPG]", "EPG_ID=78", "DATE=17-12-2026", "TIME=23:30:00", "PID=7801", "TITLE=Myöhäisuutiset", "DURATION=1800.9",
                "DATE=18-12-2026", "TIME=00:00:00", "PID=7802", "TITLE=Yö", "DURATION=600");
        long offset = (Long) phone.get(RP, "localTimeOffset");
        Object late = table("epgs", 7801), night = table("epgs", 7802);
        long start = (Long) phone.get(late, "startTime");
        // The start is the local date and time as epoch milliseconds, in the JVM's zone, plus
        // localTimeOffset.
        assertEquals(LocalDateTime.of(2026, 12, 17, 23, 30).atZone(ZoneId.systemDefault()).toEpochSecond() * 1000 + offset, start);
        assertEquals(start + 1800000, phone.get(late, "endTime")); // fraction dropped
        assertEquals("Myöhäisuutiset", phone.get(late, "title"));
        start = (Long) phone.get(night, "startTime");
        // Midnight of the next day is parsed from its own DATE, and 600 s ends it 600000 ms later.
        assertEquals(LocalDateTime.of(2026, 12, 18, 0, 0).atZone(ZoneId.systemDefault()).toEpochSecond() * 1000 + offset, start);
        assertEquals(start + 600000, phone.get(night, "endTime"));
        // Programs join their channel's lines in the order given.
        assertEquals(Arrays.asList(late, night), phone.get(table("services", 78), "lines"));
        // channelId comes from the EPG_ID that opened the [EPG] section.
        assertEquals(78, phone.get(night, "channelId"));
    }

    @Test
    public void aLinkKeepsAtMostTenBitrates() {
        Vector<String> lines = new Vector<>(Arrays.asList("STATUS=OK", "[LINKS]", "LINK_ID=79"));
        for (int b = 1; b <= 12; b++)
            lines.add("BITRATE=" + b);
        lines.add("TITLE=Monta");
        parse("func=GetData", lines.toArray(new String[0]));
        Object link = table("links", 79);
        // Of twelve BITRATE keys only the first ten are kept; maxBitrateIndex 9 is the index of
        // the last kept one, and the TITLE after the extra keys still lands.
        assertEquals(9, phone.get(link, "maxBitrateIndex"));
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, (int[]) phone.get(link, "bitrates"));
        assertEquals("Monta", phone.get(link, "title"));
    }
}
