// Stands in for the phone's JSR-75 PIM API (javax.microedition.pim.Event): one calendar entry,
// its fields kept as lists of values; commit puts it into PIM's store.
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

public class Event {
    public static final int ALARM = 100;
    public static final int END = 102;
    public static final int LOCATION = 103;
    public static final int START = 106;
    public static final int SUMMARY = 107;

    private final Hashtable<Integer, Vector<Object>> fields = new Hashtable<Integer, Vector<Object>>();

    /** Set once the event was removed from its list; a later commit must not bring it back. */
    boolean removed;

    Event() {
    }

    private void add(int field, Object value) {
        Vector<Object> values = fields.get(field);
        if (values == null)
            fields.put(field, values = new Vector<Object>());
        values.addElement(value);
    }

    /** @throws IndexOutOfBoundsException when the field has no value at that index */
    public String getString(int field, int index) {
        Vector<Object> values = fields.get(field);
        if (values == null)
            throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
        return (String) values.elementAt(index);
    }

    public void addDate(int field, int attributes, long value) {
        add(field, value);
    }

    public void addInt(int field, int attributes, int value) {
        add(field, value);
    }

    public void addString(int field, int attributes, String value) {
        if (value == null)
            throw new NullPointerException();
        add(field, value);
    }

    public void commit() throws PIMException {
        synchronized (PIM.store) {
            if (!removed && !PIM.store.contains(this))
                PIM.store.addElement(this);
        }
    }
}
