// Stands in for the phone's JSR-75 PIM API (javax.microedition.pim.EventList): the members the MIDlet calls.
package javax.microedition.pim;

public interface EventList extends PIMList {
    Event createEvent();

    void removeEvent(Event item) throws PIMException;
}
