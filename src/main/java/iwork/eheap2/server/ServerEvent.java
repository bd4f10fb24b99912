/*
 * Wraps client Tuples as server-side events and reads well-known post fields from them by name,
 * casting each to its expected type.
 */
package iwork.eheap2.server;

import iwork.eheap2.EventHeapException;
import iwork.eheap2.Tuple;

class ServerEvent extends ServerTuple {

    public static ServerEvent[] createEventArray(Tuple[] eventArray) {

	// A null input array gives null; an empty one gives an empty array.
	if(eventArray == null) 
	    return null;

	ServerEvent[] returnArray = new ServerEvent[eventArray.length];

	for(int i=0; i < eventArray.length; i++) {
	    returnArray[i] = new ServerEvent(eventArray[i]);
	}
	return returnArray;
    }
	
    public ServerEvent(Tuple newEvent) {
	super(newEvent);
    }
		
    public final String getEventType() throws EventHeapException {
	return (String) getPostValue("EventType");
    }
	
    public final String getPostSource() throws EventHeapException {
	return (String) getPostValue("Source");
    }
	
    public final int getSessionID() throws EventHeapException {
	return ((Integer) getPostValue("SessionID")).intValue();
    }
	
    public final int getSequenceNum() throws EventHeapException {
	return ((Integer) getPostValue("SequenceNum")).intValue();
    }
	
    public final long getTimeToLive() throws EventHeapException {
	// The time to live is read as an Integer and widened, so a value held as another type fails
	// the cast.
	return ((Integer) getPostValue("TimeToLive")).longValue();
    }

}
