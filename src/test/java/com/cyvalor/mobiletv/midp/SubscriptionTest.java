/*
 * Checks the MIDlet's subscription handling against the plain server data. The class starts the
 * phone once with stubs/tvserver.txt, waits until the app's currentAlertType is 4, and all tests
 * then share that running MIDlet. The first test walks through the login subscription query, the
 * service view, scrolling, a refused order and a paid link. The second feeds a built answer
 * straight to contentStore. The last two swap RequestProcessor's subscriptions table for an empty
 * one and probe needsLinkRefresh and needsDefaultRefresh with hand-made links and subscriptions.
 */
package com.cyvalor.mobiletv.midp;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8 (subscription, on the data without subscriptions) and the subscription checks. */
public class SubscriptionTest extends PhoneTest {
    /**
     * Instances of this class serve as the subscription records in RequestProcessor's
     * subscriptions table; see subscription().
     */
    static final String VIEW = "com.cyvalor.mobiletv.midp.ServiceDetailsView";

    @BeforeClass
    public static void startPlain() {
        start("stubs/tvserver.txt");
        Emulator.waitFor(() -> phone.get(APP, "currentAlertType").equals(4), 10000); // the client data has come
    }

    /**
     * The detail view the canvas is showing, or null once it is left with Back, as asserted after
     * the last command of the first test.
     */
    static Object view() {
        return phone.get(CANVAS, "pendingContent");
    }

    @Test
    public void subscriptionOfferedAtLoginAndOnPaidLinkIsNotPaid() {
        answer(4, "yesCommand"); // the master subscription query at login
        waitIdle();
        assertTrue(requested("func=GetData&services=1&service_id=0"));
        assertEquals("MobiiliTV-peruspalvelu", phone.get(view(), "title"));
        assertEquals(List.of("Takaisin", "Tilaa: Kuukausitilaus", "Tilaa: Vuorokausi"), labels());
        assertTrue(drawn(view()).containsAll(List.of("Kuukausitilaus: 4,90 € / kk", "Vuorokausi: 1,50€", "Ehdot")));
        // One DOWN press moves scrollOffset from 0 to 1 and UP brings it back to 0, so the view
        // scrolls one step at a time.
        phone.screen();
        phone.press("DOWN");
        assertEquals(1, phone.get(view(), "scrollOffset"));
        phone.press("UP");
        assertEquals(0, phone.get(view(), "scrollOffset"));
        phone.command("Tilaa: Vuorokausi");
        assertEquals("Tilataanko MobiiliTV-peruspalvelu: Vuorokausi?", answer(11, "yesCommand").getString());
        // The refusal text comes from the server's STATUS line, which the stub server sends for
        // any known billing id.
        assertEquals("Maksua ei suoritettu. Tilausta ei tehty.", answer(14, "alertOkCommand").getString());
        assertTrue(requested("func=Subscribe&service_id=0&billing_id=2"));
        // After the refused order the canvas is back at its root folder rather than on the service
        // view.
        assertSame(phone.get(CANVAS, "rootItem"), phone.get(CANVAS, "folder"));
        // The (Object) cast makes the varargs call pass one null argument instead of a null
        // argument array.
        assertTrue((Boolean) phone.call(RP, "needsDefaultRefresh", (Object) null)); // still not subscribed
        runAction(3, 0); // link 14: Subscribe, TV guide
        waitIdle();
        assertTrue(requested("func=GetData&services=1&service_id=5"));
        assertEquals("Elokuvakanava Plus", phone.get(view(), "title"));
        assertEquals(List.of("Takaisin", "Tilaa: Kuukausitilaus", "Tilaa: Viikko"), labels());
        phone.command("Takaisin");
        assertNull(view());
        // Leaving the paid link's service view with Back keeps the list where it was: row 3 still
        // holds channel 14.
        assertEquals(14, phone.get(rows().get(3), "channelIndex"));
    }

    @Test
    public void priceLinesFillFifteenBillingSlotsWithCurrency() {
        // Builds one service with 16 billings, ids 101 to 116, priced 1.5 to 16.5, where only the
        // first carries its own price text.
        StringBuilder answer = new StringBuilder("STATUS=OK\r\n[SERVICES]\r\nSERVICE_ID=9\r\nPROVIDER_ID=1\r\nTITLE=Testipalvelu\r\n");
        for (int i = 1; i <= 16; i++)
            answer.append("BILLING_ID=" + (100 + i) + "\r\nBILLING_DESC=Tapa " + i + "\r\nBILLING_PRICE=" + i + ".5\r\n"
                    + (i == 1 ? "BILLING_PRICE_DESC=oma hinta\r\n" : ""));
        // Calling processResponse directly skips the server, so service 9 does not have to be in
        // the data file.
        phone.call(phone.get(APP, "contentStore"), "processResponse", answer.toString().getBytes(StandardCharsets.UTF_8),
                "func=GetData&services=1&service_id=9", "text/plain; charset=UTF-8");
        Object view = view();
        assertEquals(9, phone.get(view, "itemIndex"));
        // Slot 14 is the 15th billing, whose id is 100 + 15 = 115.
        assertEquals(115, ((int[]) phone.get(view, "priceFlags"))[14]);
        assertEquals("Tapa 15", ((String[]) phone.get(view, "priceNames"))[14]); // the 16th is left out
        assertEquals(16, labels().size()); // Back and 15 subscribe commands
        List<Object> lines = drawn(view);
        // Prices are drawn with a decimal comma and two decimals, so BILLING_PRICE=2.5 becomes
        // "2,50€". The first billing shows its BILLING_PRICE_DESC in place of a price.
        assertTrue(lines.containsAll(List.of("Tapa 1: oma hinta", "Tapa 2: 2,50€", "Tapa 15: 15,50€")));
        assertFalse(lines.toString().contains("Tapa 16"));
    }

    /**
     * A bare MediaLinkItem in which badgeCount carries the service id and priority the bundle id.
     * linkType 0 keeps it out of the exemption that linkType 2 gives in the last test.
     */
    static Object link(int service, int bundle) throws Exception {
        Object link = phone.cls("com.cyvalor.mobiletv.midp.MediaLinkItem").getDeclaredConstructor().newInstance();
        phone.set(link, "badgeCount", service);
        phone.set(link, "priority", bundle);
        phone.set(link, "linkType", 0);
        return link;
    }

    /**
     * Builds a VIEW instance as a subscription whose priority is the bundle and whose updatedAt is
     * the expiry in server-time milliseconds. It is stored under the service id, replacing any
     * earlier subscription to that service.
     */
    static Object subscription(int service, int bundle, long expires) throws Exception {
        Object subscription = phone.cls(VIEW).getDeclaredConstructor(int.class).newInstance(service);
        phone.set(subscription, "priority", bundle);
        phone.set(subscription, "updatedAt", expires);
        ((Hashtable<Object, Object>) phone.get(RP, "subscriptions")).put(service, subscription);
        return subscription;
    }

    static boolean needs(String check, Object link) {
        return (Boolean) phone.call(RP, check, link);
    }

    @Test
    public void paidLinkNeedsItsServiceWithItsBundleUntilExpiry() throws Exception {
        // The loaded table is set aside and an empty one put in its place, so the checks start
        // with no subscriptions; the finally block puts the original back for the other tests.
        Object saved = phone.get(RP, "subscriptions"), link = link(5, 50);
        phone.set(RP, "subscriptions", new Hashtable<>());
        try {
            // Expiries are set against the MIDlet's server clock: now + 3600000 is one hour ahead,
            // and now - 1000 is one second past.
            long now = (Long) phone.call(RP, "currentServerTime");
            assertTrue(needs("needsLinkRefresh", link)); // missing
            Object subscription = subscription(5, 50, now + 3600000);
            assertFalse(needs("needsLinkRefresh", link));
            phone.set(subscription, "updatedAt", now - 1000);
            assertTrue(needs("needsLinkRefresh", link)); // expired
            phone.set(subscription, "updatedAt", now + 3600000);
            phone.set(subscription, "priority", 51);
            assertTrue(needs("needsLinkRefresh", link)); // other bundle
            // A locked link needs no refresh, even though the subscription still carries the wrong
            // bundle 51.
            phone.set(link, "locked", true);
            assertFalse(needs("needsLinkRefresh", link));
            // Service 0 with bundle 0 marks a link without a paid service.
            assertFalse(needs("needsLinkRefresh", link(0, 0))); // a free link
        } finally {
            phone.set(RP, "subscriptions", saved);
        }
    }

    @Test
    public void otherLinksNeedTheMasterSubscriptionUnlessFreeLockedOrInfo() throws Exception {
        // As in the previous test, the real subscriptions are swapped out and restored in finally.
        Object saved = phone.get(RP, "subscriptions"), link = link(0, 0);
        phone.set(RP, "subscriptions", new Hashtable<>());
        try {
            long now = (Long) phone.call(RP, "currentServerTime");
            assertTrue(needs("needsDefaultRefresh", link));
            Object free = link(0, 0), locked = link(0, 0), info = link(0, 0);
            phone.set(free, "highlighted", true); // FREELINK=1
            phone.set(locked, "locked", true); // VIEW_ID
            phone.set(info, "linkType", 2); // TYPE=I
            for (Object exempt : List.of(free, locked, info))
                assertFalse(needs("needsDefaultRefresh", exempt));
            // The master subscription is the one for service 0, bundle 0.
            Object master = subscription(0, 0, now + 3600000);
            assertFalse(needs("needsDefaultRefresh", link));
            phone.set(master, "updatedAt", now - 1000);
            assertTrue(needs("needsDefaultRefresh", link)); // expired
        } finally {
            phone.set(RP, "subscriptions", saved);
        }
    }
}
