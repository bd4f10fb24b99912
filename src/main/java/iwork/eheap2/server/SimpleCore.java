package iwork.eheap2.server;

import iwork.eheap2.EventHeapException;
import iwork.eheap2.util.ExecutionTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

//the event store: events in serial number order, and the requests waiting for one
class SimpleCore extends EventHeapCore {

    TreeMap events = new TreeMap();
    List waiters = new ArrayList();
    List removers = new ArrayList();

    //a waitForEvent or waitToRemoveEvent not answered yet
    static class Waiter {
	ServerEvent[] template;
	Map typeCheck;
	EventReturn returnObject;

	Waiter(ServerEvent template[], Map typeCheck, EventReturn returnObject) {
	    this.template = template;
	    this.typeCheck = typeCheck;
	    this.returnObject = returnObject;
	}
    }

    SimpleCore(EventHeapServer server) {
	super(server);
    }

    //true when typeCheck maps ev's source to its session and a sequence number not below ev's
    static boolean seen(ServerEvent ev, Map typeCheck) {
	try {
	    int[] last = typeCheck == null ? null : (int[]) typeCheck.get(ev.getPostSource());
	    return last != null && last[0] == ev.getSessionID() && ev.getSequenceNum() <= last[1];
	} catch(EventHeapException e) {
	    return false;
	}
    }

    static boolean matches(ServerEvent ev, ServerEvent template[], Map typeCheck) {
	if(seen(ev, typeCheck))
	    return false;
	for(int i = 0; i < template.length; i++) {
	    if(ev.matches(template[i]))
		return true;
	}
	return false;
    }

    //moves the waiters that ev answers to answered, all of them or only the oldest;
    //true when there was any
    static boolean takeWaiters(List list, ServerEvent ev, List answered, boolean all) {
	boolean any = false;
	Iterator it = list.iterator();
	while(it.hasNext()) {
	    Waiter w = (Waiter) it.next();
	    if(matches(ev, w.template, w.typeCheck)) {
		it.remove();
		answered.add(w.returnObject);
		if(!all)
		    return true;
		any = true;
	    }
	}
	return any;
    }

    void putEvent(final ServerEvent newEvent) {
	List answered = new ArrayList();
	boolean stored;
	synchronized(this) {
	    takeWaiters(waiters, newEvent, answered, true);
	    stored = !takeWaiters(removers, newEvent, answered, false);
	    if(stored)
		events.put(newEvent.getSerialNum(), newEvent);
	}
	for(int i = 0; i < answered.size(); i++)
	    ((EventReturn) answered.get(i)).returnEvent(newEvent);

	// expire it after its TimeToLive, if it has one
	if(stored) {
	    try {
		ourServer.addTask(new ExecutionTask() {
		    public void executeTask() {
			deleteEvent(newEvent);
		    }
		}, newEvent.getTimeToLive());
	    } catch(EventHeapException e) {
		// no TimeToLive: it stays until taken
	    }
	}
    }

    synchronized void deleteEvent(ServerEvent ev) {
	events.remove(ev.getSerialNum());
    }

    //the oldest stored event that matches and is not seen, taken out if remove
    synchronized ServerEvent find(ServerEvent template[], Map typeCheck, boolean remove) {
	Iterator it = events.values().iterator();
	while(it.hasNext()) {
	    ServerEvent ev = (ServerEvent) it.next();
	    if(matches(ev, template, typeCheck)) {
		if(remove)
		    it.remove();
		return ev;
	    }
	}
	return null;
    }

    ServerEvent getEvent(ServerEvent template[], Map typeCheck) {
	return find(template, typeCheck, false);
    }

    ServerEvent removeEvent(ServerEvent template[], Map typeCheck) {
	return find(template, typeCheck, true);
    }

    //answers at once when an event is there, else waits in list for a put
    void waitFor(ServerEvent template[], Map typeCheck, EventReturn returnObject, List list, boolean remove) {
	ServerEvent found;
	synchronized(this) {
	    found = find(template, typeCheck, remove);
	    if(found == null) {
		list.add(new Waiter(template, typeCheck, returnObject));
		return;
	    }
	}
	returnObject.returnEvent(found);
    }

    void waitToRemoveEvent(ServerEvent template[], Map typeCheck, EventReturn returnObject) {
	waitFor(template, typeCheck, returnObject, removers, true);
    }

    void waitForEvent(ServerEvent template[], Map typeCheck, EventReturn returnObject) {
	waitFor(template, typeCheck, returnObject, waiters, false);
    }

    synchronized ServerEvent[] snoopEvents(ServerEvent template[]) {
	List found = new ArrayList();
	Iterator it = events.values().iterator();
	while(it.hasNext()) {
	    ServerEvent ev = (ServerEvent) it.next();
	    if(matches(ev, template, null))
		found.add(ev);
	}
	return (ServerEvent[]) found.toArray(new ServerEvent[found.size()]);
    }

    synchronized int numEvents() {
	return events.size();
    }

    synchronized void clear() {
	events.clear();
    }

    synchronized ServerEvent[] getAll() {
	return (ServerEvent[]) events.values().toArray(new ServerEvent[events.size()]);
    }
}
