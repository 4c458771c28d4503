// Stands in for the phone's JSR-75 PIM API (javax.microedition.pim.PIM): the phone's calendar, an
// in-memory event store that lives as long as the JVM and is shared by every list opened on it.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class PIM {
    public static final int EVENT_LIST = 2;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    /** The calendar's committed events. */
    static final Vector<Event> store = new Vector<Event>();

    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        // Only EVENT_LIST opens in this stub. The real PIM also opens contact and to-do lists
        // where the phone has them, and this stub refuses those with PIMException.
        if (pimListType != EVENT_LIST)
            throw new PIMException("list type not supported: " + pimListType);
        if (mode < READ_ONLY || mode > READ_WRITE)
            throw new IllegalArgumentException("mode " + mode);
        return new Events(mode);
    }

    private static final class Events implements EventList {
        private final int mode;
        private boolean closed;

        Events(int mode) {
            this.mode = mode;
        }

        private void check(int needed) throws PIMException {
            if (closed)
                throw new PIMException("list closed");
            if ((mode & needed) == 0)
                throw new SecurityException("list not opened for " + (needed == READ_ONLY ? "reading" : "writing"));
        }

        public Enumeration items() throws PIMException {
            check(READ_ONLY);
            return ((Vector) store.clone()).elements();
        }

        public Event createEvent() {
            if ((mode & WRITE_ONLY) == 0)
                throw new SecurityException("list not opened for writing");
            return new Event();
        }

        public void removeEvent(Event item) throws PIMException {
            check(WRITE_ONLY);
            synchronized (store) {
                if (!store.removeElement(item))
                    throw new PIMException("event not in list");
                item.removed = true;
            }
        }

        public void close() throws PIMException {
            if (closed)
                throw new PIMException("list already closed");
            closed = true;
        }
    }
}
