/*
 * Implements the core with no storage: every operation prints one letter and flushes, and queries
 * answer with the caller's own first template, so requests pass through the full server path
 * without any matching. Counts and listings report zero and null.
 */
package iwork.eheap2.server;

import java.util.Map;

//a null core, to test efficiency of the network
class NullCore extends EventHeapCore {

    NullCore(EventHeapServer server) {
	super(server);
    }

    public void putEvent(ServerEvent newEvent) {
	System.out.print("p");
	System.out.flush();
    }
    
    public void deleteEvent(ServerEvent ev) {
	System.out.print("d");
	System.out.flush();
    }

    public ServerEvent getEvent(ServerEvent template[], Map typeCheck) {
	System.out.print("g");
	System.out.flush();
	// A null or empty template array yields null, which ServerTask sends as a reply with no
	// tuples.
	if(template != null && template.length > 0) {
	    return template[0];
	} else {
	    return null;
	}
    }
    
    public ServerEvent removeEvent(ServerEvent template[], Map typeCheck) {
	System.out.print("r");
	System.out.flush();
	if(template != null && template.length > 0) {
	    return template[0];
	} else {
	    return null;
	}
    }
    
    public void waitToRemoveEvent(ServerEvent template[], Map typeCheck, EventReturn returnObject) {
	System.out.print("t");
	System.out.flush();
	if(template != null && template.length > 0) {
	    // The wait variants reply at once on the calling thread through returnObject instead of
	    // waiting.
	    returnObject.returnEvent(template[0]);
	} else {
	    returnObject.returnEvent(null);
	}
    }
    
    public void waitForEvent(ServerEvent template[], Map typeCheck, EventReturn returnObject) {
	System.out.print("w");
	System.out.flush();
	if(template != null && template.length > 0){
	    returnObject.returnEvent(template[0]);
	} else {
	    returnObject.returnEvent(null);
	}
    }
    
    public ServerEvent[] snoopEvents(ServerEvent template[]) {
	System.out.print("s");
	System.out.flush();
	// Snoop echoes the whole template array unchanged.
	return template;
    }

    public int numEvents() {
	return 0;
    }

    public ServerEvent[] getAll() {
	return null;
    }
    
    public void clear() {return;}


}
