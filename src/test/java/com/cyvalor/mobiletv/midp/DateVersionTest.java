/*
 * Calls RequestProcessor's static date and version methods, and Localizer's decimal formatting, by
 * name in the running MIDlet through Emulator's reflection helpers. The default zone is set to
 * Helsinki before the emulator starts, so the program's local times and the millis helper use the
 * same zone. Tests that change the static fields localTimeOffset or clockDrift save them first and
 * restore them in finally, because later tests in this class share the same program.
 */
package com.cyvalor.mobiletv.midp;

import static org.junit.Assert.assertEquals;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** RequestProcessor's date and version rules and Localizer's decimals, called through the running program's class loader. */
public class DateVersionTest {
    private static final String RP = "com.cyvalor.mobiletv.midp.RequestProcessor";
    private static final ZoneId HELSINKI = ZoneId.of("Europe/Helsinki");
    private static Emulator phone;

    @BeforeClass
    public static void start() {
        // Must come before Emulator.start; the last formatDate check expects Helsinki's UTC+2 in
        // March.
        TimeZone.setDefault(TimeZone.getTimeZone(HELSINKI));
        phone = Emulator.start();
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    /**
     * Epoch millis of a Helsinki wall-clock time, e.g. 5 March 2026 20:30:15 there is 18:30:15
     * UTC.
     */
    private static long millis(int year, int month, int day, int hour, int minute, int second) {
        return ZonedDateTime.of(year, month, day, hour, minute, second, 0, HELSINKI).toInstant().toEpochMilli();
    }

    private static Object call(String method, Object... args) {
        return phone.call(RP, method, args);
    }

    @Test
    public void parseDateTimeReadsTheServerFormat() {
        Object saved = phone.get(RP, "localTimeOffset");
        phone.set(RP, "localTimeOffset", 7200000L); // the server's clock two hours behind this zone
        try {
            String text = "05-03-2026 20:30:15";
            long time = (Long) call("parseDateTime", text, false);
            // The parsed text is read as Helsinki time and then shifted by localTimeOffset,
            // 7200000 ms being two hours.
            assertEquals(millis(2026, 3, 5, 20, 30, 15) + 7200000L, time);
            assertEquals(text, call("formatDate", time, 7, true, false)); // skipOffset undoes the offset
        } finally {
            phone.set(RP, "localTimeOffset", saved);
        }
        // A text without seconds, or with a non-digit in a field, parses to 0 rather than
        // throwing.
        assertEquals(0L, call("parseDateTime", "05-03-2026 20:30", false));
        assertEquals(0L, call("parseDateTime", "05-03-2026 2x:30:15", false));
    }

    @Test
    public void formatDateStyles() {
        // 08:05:09 UTC; the checks below with true as the last argument give UTC fields.
        long time = ZonedDateTime.of(2026, 3, 5, 8, 5, 9, 0, ZoneId.of("GMT")).toInstant().toEpochMilli(); // a Thursday
        assertEquals("05-03-2026", call("formatDate", time, 1, false, true));
        assertEquals("08:05", call("formatDate", time, 2, false, true));
        assertEquals("05-03-2026 08:05", call("formatDate", time, 3, false, true));
        assertEquals(":09", call("formatDate", time, 4, false, true));
        assertEquals("To", call("formatDate", time, 8, false, true));
        // Style 16 is day.month unpadded; 24 is 8 plus 16, weekday then date, just as 3 is 1 plus
        // 2.
        assertEquals("5.3", call("formatDate", time, 16, false, true));
        assertEquals("To 5.3", call("formatDate", time, 24, false, true));
        assertEquals("05-03-2026 10:05", call("formatDate", time, 3, false, false)); // Helsinki, UTC+2
    }

    @Test
    public void tvDayStartsAtFive() {
        Object drift = phone.get(RP, "clockDrift"), offset = phone.get(RP, "localTimeOffset");
        phone.set(RP, "localTimeOffset", 0L);
        try {
            long[] now = { millis(2026, 12, 17, 0, 10, 0), millis(2026, 12, 17, 4, 59, 0), millis(2026, 12, 17, 5, 1, 0), millis(2026, 12, 17, 23, 50, 0) };
            // Before 05:00 the TV day is the previous calendar day: 04:59 on the 17th gives the
            // 16th, 05:01 gives the 17th.
            String[] day = { "16-12-2026 05:00:00", "16-12-2026 05:00:00", "17-12-2026 05:00:00", "17-12-2026 05:00:00" };
            for (int i = 0; i < now.length; i++) {
                phone.set(RP, "clockDrift", System.currentTimeMillis() - now[i]); // currentServerTime() is now[i]
                assertEquals(day[i], call("currentDayStamp"));
            }
        } finally {
            phone.set(RP, "clockDrift", drift);
            phone.set(RP, "localTimeOffset", offset);
        }
    }

    @Test
    public void versions() {
        // Packs major*10000 + minor*100 + patch: 1.12.15 is 10000 + 1200 + 15 = 11215; a missing
        // patch counts as 0.
        assertEquals(10203, call("parseVersion", "1.2.3"));
        assertEquals(10200, call("parseVersion", "1.2"));
        assertEquals(11215, call("parseVersion", "1.12.15"));
        // Fewer than two parts, or a non-digit part, gives 0.
        assertEquals(0, call("parseVersion", "2"));
        assertEquals(0, call("parseVersion", "1.x"));
        // Major*10 plus the first digit of the minor, after a leading v: 2.15 gives 21, "2." and
        // "3" give 20 and 30.
        assertEquals(21, call("parseVersionTenths", "v2.15"));
        assertEquals(30, call("parseVersionTenths", "3"));
        assertEquals(20, call("parseVersionTenths", "2."));
        assertEquals(0, call("parseVersionTenths", "beta"));
    }

    @Test
    public void decimalsKeepTheirSign() {
        // The minus must survive even when the integer part is 0; the separator is a comma.
        assertEquals("-0,50", phone.call("com.cyvalor.mobiletv.midp.Localizer", "formatDecimal", -0.5, 2));
        assertEquals("-3,50", phone.call("com.cyvalor.mobiletv.midp.Localizer", "formatDecimal", -3.5, 2));
    }
}
