/*
 * Tests the TV guide and reminders on one emulated phone that every test in the class shares
 * through PhoneTest, started once against a temporary copy of the stub data. startGuide seeds the
 * calendar and fixes the time zone before it starts the phone, so the app sees those events and
 * that zone from its first run. Tests move between guide days with LEFT and RIGHT, open program
 * details with SELECT and check which GetData requests reached the server. Tests that change the
 * data file, the app's clock or the reminder keys restore them in finally blocks, since later
 * tests run on the same state.
 */
package com.cyvalor.mobiletv.midp;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5 (TV guide) and 6 (reminders), and the rules they rest on. */
public class GuideTest extends PhoneTest {
    /**
     * Class name used to reach EpgProgramItem's static fields.
     */
    static final String EPG = "com.cyvalor.mobiletv.midp.EpgProgramItem";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /**
     * Temporary data file, deleted after the class; emptyDayShowsOnlyBackAndSearchSkipsEmptyDays
     * rewrites it for its own run.
     */
    static Path data;

    @BeforeClass
    public static void startGuide() throws Exception {
        // in the calendar before the start: a reminder, an event without a key and one with an empty key
        String[] keys = { "1017", null, "" };
        for (String key : keys) {
            // Each event is created and committed before the phone starts, so the app finds it at
            // startup; the null key leaves LOCATION unset, a case event() has to skip.
            Event event = ((EventList) PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE)).createEvent();
            if (key != null)
                event.addString(Event.LOCATION, 0, key);
            event.commit();
        }
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki")); // the phone's zone, with daylight saving time
        data = Files.createTempFile("guide", ".txt"); // descriptions long enough to scroll; days up to the next DST change
        // replaceAll's .* stops at the line end, so every PROGRAM= line gets the sentence appended
        // twelve times; the sentence holds no $ or backslash, so the replacement takes it
        // literally.
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/tvserver.txt")), StandardCharsets.UTF_8).replace("EPG_DAYS_AHEAD=7", "EPG_DAYS_AHEAD=250")
                .replaceAll("(PROGRAM=.*)", "$1" + " Lisätietoja ohjelmasta ja sen tekijöistä.".repeat(12)).getBytes(StandardCharsets.UTF_8));
        start(data.toString());
        answer(4, "noCommand"); // the master subscription query at login
    }

    @AfterClass
    public static void deleteData() throws Exception {
        Files.delete(data);
    }

    /** The start= of a TV day from today's (05:00 to 05:00). */
    static String tvDay(long plusDays) {
        // Before 05:00 the TV day still belongs to the day before: at 03:00 tvDay(0) gives
        // yesterday's date with 05:00:00, while at 06:00 it gives today's.
        LocalDateTime now = LocalDateTime.now();
        return (now.getHour() < 5 ? now.minusDays(1) : now).toLocalDate().plusDays(plusDays).format(DAY) + " 05:00:00";
    }

    static void openDetails(Object program) {
        // waitIdle lets the details request finish, and a non-null body shows the details arrived.
        phone.press("SELECT");
        waitIdle();
        assertNotNull(phone.get(program, "body"));
    }

    @Test
    public void guideShowsDaysAndProgramDetails() {
        runAction(0, 1); // link 11: Play, TV guide, Home page
        waitIdle();
        // Opening the guide requests today's TV day.
        assertTrue(requested("func=GetData&epg_id=101&start=" + tvDay(0)));
        assertEquals(18, rows().size());
        assertEquals("Aamu-uutiset", phone.get(rows().get(0), "title"));
        assertEquals(List.of("Takaisin"), labels());
        phone.press("RIGHT");
        waitIdle();
        assertTrue(requested("func=GetData&epg_id=101&start=" + tvDay(1)));
        // Reference to the loaded lines kept so the count after going back can be compared.
        Vector<?> lines = (Vector<?>) phone.get(phone.get(CANVAS, "guideChannel"), "lines");
        int loaded = lines.size();
        phone.press("LEFT");
        waitIdle();
        // Going back appends today's 18 programs to the lines again, yet rows stays at 18.
        assertEquals(loaded + 18, lines.size());
        assertEquals(18, rows().size()); // today loaded twice, each program once
        Object program = rows().get((Integer) phone.get(CANVAS, "selectedIndex")); // the one on air
        openDetails(program);
        assertTrue(requested("func=GetData&epgdetails=1&pid=" + phone.get(program, "programId")));
        // Opening details marks the program selected, and Back clears the mark.
        assertTrue((Boolean) phone.call(program, "isSelected"));
        phone.screen();
        phone.press("DOWN");
        // One DOWN moves the details text by 2, and UP brings it back to 0.
        assertEquals(2, phone.get(program, "scrollOffset"));
        phone.press("UP");
        assertEquals(0, phone.get(program, "scrollOffset"));
        phone.command("Takaisin");
        assertFalse((Boolean) phone.call(program, "isSelected"));
        assertEquals(18, rows().size());
        // The second Back leaves the guide for the channel list, whose first row is channel 11.
        phone.command("Takaisin");
        assertEquals(11, phone.get(rows().get(0), "channelIndex"));
    }

    @Test
    public void reminderAddedAndRemovedOnFutureProgram() throws Exception {
        assertTrue(((Vector<?>) phone.get(EPG, "reminderKeys")).contains("1017")); // found at the start
        runAction(0, 1);
        waitIdle();
        phone.press("RIGHT"); // tomorrow: every program is still to come
        waitIdle();
        Object program = rows().get(0), icon;
        // The reminder's calendar event carries this key in LOCATION: 101 followed by the program
        // id.
        String key = "101" + phone.get(program, "programId");
        openDetails(program);
        // Details of a future program offer adding a reminder; once it is added they offer
        // removing it instead.
        assertEquals(List.of("Takaisin", "Lisää muistutus"), labels());
        phone.command("Lisää muistutus");
        assertEquals("Muistutus lisätty: Aamu-uutiset", notice());
        assertEquals("Aamu-uutiset", event(key).getString(Event.SUMMARY, 0));
        assertEquals(List.of(300), ((Hashtable<?, ?>) phone.get(event(key), "fields")).get(Event.ALARM)); // five minutes, in seconds
        assertEquals(List.of("Takaisin", "Poista muistutus"), labels());
        phone.command("Takaisin");
        // After Back the row paints the reminder icon, and after removal it no longer does.
        assertTrue(drawn(program).contains(icon = phone.get(EPG, "reminderIcon")));
        // SELECT reopens the details so the remove command is available.
        phone.press("SELECT");
        phone.command("Poista muistutus");
        assertEquals("Muistutus poistettu: Aamu-uutiset", notice());
        assertNull(event(key));
        phone.command("Takaisin");
        assertFalse(drawn(program).contains(icon));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onAirRowWithReminderPaintsWithoutTheOnAirIcon() {
        runAction(0, 1);
        waitIdle();
        Object program = rows().get((Integer) phone.get(CANVAS, "selectedIndex")), channel = phone.get(CANVAS, "currentItem");
        // Item 23 from settingsRequest is the on-air icon entry; its image and the channel's
        // priority are saved so finally can put them back.
        Object onAir = phone.call(phone.get(APP, "settingsRequest"), "getItem", 23, null), image = phone.get(onAir, "image"), priority = phone.get(channel, "priority");
        Vector<Object> keys = (Vector<Object>) phone.get(EPG, "reminderKeys");
        String key = "101" + phone.get(program, "programId");
        // A reminder on the on-air program, added straight to the key list and removed again in
        // finally.
        keys.add(key);
        try {
            phone.set(EPG, "nowPlayingIcon", null);
            phone.set(channel, "priority", 9); // the channel's subscription needs a refresh: no on-air icon is loaded
            // With no on-air icon to paint, in this case and the next, the row still paints the
            // reminder icon.
            assertTrue(drawn(program).contains(phone.get(EPG, "reminderIcon")));
            phone.set(channel, "priority", priority);
            phone.set(onAir, "image", null); // the on-air icon's data not yet there
            assertTrue(drawn(program).contains(phone.get(EPG, "reminderIcon")));
        } finally {
            phone.set(channel, "priority", priority);
            phone.set(onAir, "image", image);
            keys.remove(key);
        }
    }

    static Event event(String key) throws Exception {
        // Walks all events in a read-only list and returns null when none has the key.
        for (Enumeration<?> e = PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_ONLY).items(); e.hasMoreElements();) {
            Event event = (Event) e.nextElement();
            try {
                // An event without LOCATION throws IndexOutOfBoundsException here and is passed
                // over; the empty key matches only an empty search key.
                if (event.getString(Event.LOCATION, 0).equals(key))
                    return event;
            } catch (IndexOutOfBoundsException noKey) {
            }
        }
        return null;
    }

    @Test
    public void emptyDayShowsOnlyBackAndSearchSkipsEmptyDays() throws Exception {
        // Original bytes kept so that finally restores the file for later tests.
        byte[] original = Files.readAllBytes(data);
        Files.write(data, new String(original, StandardCharsets.UTF_8).replace("EPG_DAYS_BACK=3", "EPG_DAYS_BACK=-3").getBytes(StandardCharsets.UTF_8));
        try {
            runAction(1, 1); // link 12; the server has only days 3..7 from today
            waitIdle();
            // Today has no programs, so epgLoading is still true, there are no rows and only Back
            // is offered.
            assertTrue((Boolean) phone.get(CANVAS, "epgLoading"));
            assertEquals(0, rows().size());
            assertEquals(List.of("Takaisin"), labels());
            phone.press("RIGHT");
            waitIdle();
            assertEquals(15, rows().size());
            // The request for day 2 shows that RIGHT went on past empty days; the 15 rows and the
            // guideDay check below show it stopped at day 3.
            assertTrue(requested("func=GetData&epg_id=102&start=" + tvDay(2)));
            assertEquals("Urheilun aamukooste", phone.get(rows().get(0), "title"));
            phone.press("LEFT"); // nothing within 7 days back: the day stays
            assertEquals("Ei ohjelmia tälle päivälle", notice());
            // The backward search from day 3 reaches day -4, seven days earlier, then gives up and
            // leaves day 3's 15 rows in place.
            assertTrue(requested("func=GetData&epg_id=102&start=" + tvDay(-4)));
            assertEquals(15, rows().size());
            // formatDate turns guideDay back into a start= string so it can be compared with
            // tvDay(3).
            assertEquals(tvDay(3), phone.call(RP, "formatDate", phone.get(CANVAS, "guideDay"), 7, true, false));
        } finally {
            Files.write(data, original);
        }
    }

    @Test
    public void detailsOfUnknownProgramShowStatusAndReturnToRoot() {
        runAction(2, 1); // link 13
        waitIdle();
        phone.set(rows().get((Integer) phone.get(CANVAS, "selectedIndex")), "programId", 7); // unknown to the server
        phone.press("SELECT");
        // The status text comes as a type 14 alert, answered with its OK command.
        assertEquals("Tuntematon ohjelma", answer(14, "alertOkCommand").getString());
        assertTrue(requested("func=GetData&epgdetails=1&pid=7"));
        // After the failure the view is back at the root folder, with no saved items and channel
        // 10 first.
        assertSame(phone.get(CANVAS, "rootItem"), phone.get(CANVAS, "folder"));
        assertEquals(10, phone.get(rows().get(0), "channelIndex"));
        assertNull(phone.get(CANVAS, "savedItems"));
    }

    @Test
    public void dayAfterDaylightSavingChangeStartsAt0500() {
        ZoneId zone = ZoneId.systemDefault();
        // Local date of the next daylight saving change in the phone's zone.
        LocalDate change = LocalDateTime.ofInstant(zone.getRules().nextTransition(Instant.now()).getInstant(), zone).toLocalDate();
        long drift = (Long) phone.get(RP, "clockDrift");
        try {
            // The drift is the gap between now and noon on the day before the change, so the app's
            // clock, shifted by it, puts today on that day and RIGHT moves to the change day.
            phone.set(RP, "clockDrift", System.currentTimeMillis() - change.minusDays(1).atTime(12, 0).atZone(zone).toInstant().toEpochMilli());
            runAction(0, 1);
            waitIdle();
            phone.press("RIGHT"); // the day of the change has 23 or 25 hours
            waitIdle();
            assertTrue(requested("func=GetData&epg_id=101&start=" + change.format(DAY) + " 05:00:00"));
            // The change day still starts at 05:00 and holds all 18 programs, with no shift from
            // the hour gained or lost.
            assertEquals(18, rows().size());
        } finally {
            phone.set(RP, "clockDrift", drift);
        }
    }
}
