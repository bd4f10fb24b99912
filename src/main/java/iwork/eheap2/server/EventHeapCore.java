/*
 * Base type for the store behind the server: subclasses hold events and implement put, delete,
 * match, wait and listing operations, while the base class keeps a back reference to the server
 * and optional debug output.
 */
package iwork.eheap2.server;

import java.io.PrintStream;
import java.util.Map;

//abstract class describing the core data structure for an EventHeapServer
abstract class EventHeapCore {

    EventHeapServer ourServer;
    boolean debugEnabled = false;
    PrintStream debugOut = System.out;

    EventHeapCore(EventHeapServer server) {
	ourServer = server;
    }

    void setDebugEnabled(boolean debugVal) {
	debugEnabled = debugVal;
    }

    void setDebugStream(PrintStream out) {
	debugOut = out;
    }

    /**
     * Writes only when debugging is enabled, and flushes at once so each tag appears immediately.
     */
    void debugPrint(String stringval) {
	if(debugEnabled) {
	    debugOut.print(stringval);
	    debugOut.flush();
	}
    }

    void debugPrintln(String stringval) {
	if(debugEnabled) {
	    debugOut.println(stringval);
	    debugOut.flush();
	}
    }

    
    abstract void putEvent(ServerEvent newEvent);

    abstract void deleteEvent(ServerEvent ev);

    abstract ServerEvent getEvent(ServerEvent template[], Map typeCheck);

    abstract ServerEvent removeEvent(ServerEvent template[], Map typeCheck);
    
    /**
     * The wait variants deliver their result through returnObject rather than through a return
     * value.
     */
    abstract void waitToRemoveEvent(ServerEvent template[], Map typeCheck, EventReturn returnObject);
	
    abstract void waitForEvent(ServerEvent template[], Map typeCheck, EventReturn returnObject);

    abstract ServerEvent[] snoopEvents(ServerEvent template[]);
    
    abstract int numEvents();

    abstract void clear();

    abstract ServerEvent[] getAll();

}
