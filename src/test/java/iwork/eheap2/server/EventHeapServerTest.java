/*
 * Runs the event heap server end to end over real sockets. Each test starts a fresh server,
 * connects clients through BufferedSender, and sends WireBundles whose destinationTag names the
 * operation and whose outTuples carry the events or templates. An answer comes back tagged with
 * the request's returnTag and holds the found tuples, or null when nothing matched. The helpers
 * build events with EventType and N fields and templates with only EventType, so tests compare
 * answers by their N values. Tests that need waits on several clients to happen in order use a
 * getAll round trip as a barrier.
 */
package iwork.eheap2.server;

import static org.junit.Assert.*;

import iwork.eheap2.Tuple;
import iwork.eheap2.net.BufferedSender;
import iwork.eheap2.net.Connection;
import iwork.eheap2.net.WireBundle;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

//each test runs a server with one processor thread, so a client's requests run in order
public class EventHeapServerTest {

    EventHeapServer server;

    @Before
    public void startServer() throws Exception {
	server = new EventHeapServer(0, 1);
	Thread t = new Thread(server);
	// Daemon, so a server left running after the test cannot keep the JVM alive.
	t.setDaemon(true);
	t.start();
    }

    Connection connect() throws Exception {
	// The port is read back from the server socket instead of being fixed in the test.
	Socket s = new Socket("localhost", server.serverSock.getLocalPort());
	// an answer that never comes fails the test rather than hanging it
	s.setSoTimeout(10000);
	return new BufferedSender(s);
    }

    static Tuple event(String type, Integer n) {
	Tuple t = new Tuple();
	t.setPostValue("EventType", type);
	t.setPostValue("N", n);
	return t;
    }

    static Tuple template(String type) {
	Tuple t = new Tuple();
	t.setPostValue("EventType", type);
	return t;
    }

    static void send(Connection c, String tag, Map seqInfo, Tuple... tuples) throws Exception {
	WireBundle b = new WireBundle();
	b.destinationTag = tag;
	b.returnTag = "answer " + tag;
	b.outTuples = tuples;
	b.seqInfo = seqInfo;
	c.send(b);
    }

    /**
     * Reads exactly one bundle, so it only fits a request that gets an immediate answer while no
     * other answer is pending on the connection.
     */
    static Tuple[] ask(Connection c, String tag, Tuple... tuples) throws Exception {
	send(c, tag, null, tuples);
	return c.receive().outTuples;
    }

    /**
     * A null answer gives null, so assertNull works on "nothing found".
     */
    static Object n(Tuple[] answer) throws Exception {
	return answer == null ? null : answer[0].getPostValue("N");
    }

    /**
     * Joins N values with a trailing space: tuples with N 1 and 3 give "1 3 ".
     */
    static String ns(Tuple[] answer) throws Exception {
	String s = "";
	for(int i = 0; i < answer.length; i++)
	    s += answer[i].getPostValue("N") + " ";
	return s;
    }

    @Test
    public void putIsAnsweredAndReadBack() throws Exception {
	Connection c = connect();
	send(c, "putEvent", null, event("a", 7));
	WireBundle ack = c.receive();
	assertEquals("answer putEvent", ack.destinationTag);
	assertNull(ack.outTuples);

	Tuple[] all = ask(c, "getAll");
	assertEquals(1, all.length);
	assertEquals("a", all[0].getPostValue("EventType"));
	assertEquals(7, n(all));
	// The stored tuple comes back as a ServerEvent, and the first put is expected to get serial
	// number 1.
	assertEquals(1, ((ServerEvent) all[0]).getSerialNum());
    }

    @Test
    public void getLeavesAndRemoveTakesOldestMatch() throws Exception {
	Connection c = connect();
	ask(c, "putEvent", event("a", 1));
	ask(c, "putEvent", event("b", 2));
	ask(c, "putEvent", event("a", 3));
	// With a1, b2, a3 stored: getEvent leaves the event, so it gives 1 twice. removeEvent takes
	// the lowest serial first, giving 1, then 3, then null. Only b2 is left.
	assertEquals(1, n(ask(c, "getEvent", template("a"))));
	assertEquals(1, n(ask(c, "getEvent", template("a"))));
	assertEquals(1, n(ask(c, "removeEvent", template("a"))));
	assertEquals(3, n(ask(c, "removeEvent", template("a"))));
	assertNull(ask(c, "removeEvent", template("a")));
	assertNull(ask(c, "getEvent", template("c")));
	assertEquals("2 ", ns(ask(c, "getAll")));
    }

    @Test
    public void waitsAreAnsweredByALaterPut() throws Exception {
	Connection waiter = connect(), remover1 = connect(), remover2 = connect(), putter = connect();
	// each client's getAll runs after its wait, so the waits come in this order
	send(waiter, "waitForEvent", null, template("a"));
	ask(waiter, "getAll");
	send(remover1, "waitToRemoveEvent", null, template("a"));
	ask(remover1, "getAll");
	send(remover2, "waitToRemoveEvent", null, template("a"));
	ask(remover2, "getAll");

	// The put answers every plain waiter but only the oldest remover. Because a remover took it,
	// the event is never stored, so event 2 goes to remover2 and getAll is empty.
	ask(putter, "putEvent", event("a", 1));
	assertEquals(1, n(waiter.receive().outTuples));
	assertEquals(1, n(remover1.receive().outTuples));
	ask(putter, "putEvent", event("a", 2));
	assertEquals(2, n(remover2.receive().outTuples));
	assertEquals(0, ask(putter, "getAll").length);

	// a stored event answers a wait at once
	ask(putter, "putEvent", event("a", 3));
	// find removes the stored event and answers at once, without queueing a Waiter.
	assertEquals(3, n(ask(putter, "waitToRemoveEvent", template("a"))));
	assertEquals(0, ask(putter, "getAll").length);
    }

    @Test
    public void snoopReturnsEveryMatchAndGetAllEverything() throws Exception {
	Connection c = connect();
	ask(c, "putEvent", event("a", 1));
	ask(c, "putEvent", event("b", 2));
	ask(c, "putEvent", event("c", 3));
	// A null N in the template matches any N. missingField needs a field Other that b2 lacks, so b
	// is not returned.
	Tuple anyC = event("c", null);
	Tuple missingField = template("b");
	missingField.setPostValue("Other", null);
	assertEquals("1 3 ", ns(ask(c, "snoopEvents", template("a"), anyC, missingField)));
	assertEquals("1 2 3 ", ns(ask(c, "getAll")));
    }

    @Test
    public void deleteTakesTheEventSentBackAndClearEmpties() throws Exception {
	Connection c = connect();
	ask(c, "putEvent", event("a", 1));
	ask(c, "putEvent", event("a", 2));
	// The tuple returned by getEvent is sent back as it is. Deletion goes by its serial number, so
	// event 1 goes.
	ask(c, "deleteEvent", ask(c, "getEvent", template("a")));
	assertEquals("2 ", ns(ask(c, "getAll")));
	ask(c, "clear");
	assertEquals(0, ask(c, "getAll").length);
    }

    @Test
    public void seqInfoSkipsOnlySeenEvents() throws Exception {
	Connection c = connect();
	Tuple e = event("a", 1);
	e.setPostValue("Source", "s");
	e.setPostValue("SessionID", 1);
	e.setPostValue("SequenceNum", 5);
	ask(c, "putEvent", e);
	ask(c, "putEvent", event("b", 2));
	Map seen = new HashMap();
	// The event has session 1 and sequence 5, and 5 <= 5, so it counts as seen and getEvent gives
	// null. Event b has no Source, so nothing skips it.
	seen.put("s", new int[] {1, 5});
	send(c, "getEvent", seen, template("a"));
	assertNull(c.receive().outTuples);
	send(c, "removeEvent", seen, template("b"));
	assertEquals(2, n(c.receive().outTuples));

	// 5 > 4, so the event is no longer seen.
	seen.put("s", new int[] {1, 4});
	send(c, "getEvent", seen, template("a"));
	assertEquals(1, n(c.receive().outTuples));
	// Session 2 differs from the event's 1, so even sequence 9 does not hide it.
	seen.put("s", new int[] {2, 9});
	send(c, "getEvent", seen, template("a"));
	assertEquals(1, n(c.receive().outTuples));
    }

    @Test
    public void timeToLiveExpires() throws Exception {
	Connection c = connect();
	Tuple e = event("a", 1);
	e.setPostValue("TimeToLive", 100);
	ask(c, "putEvent", e);
	ask(c, "putEvent", event("b", 2));
	// getAll runs after both puts
	ask(c, "getAll");
	// Polls the core directly, for about 10 seconds at most, until only event b, which has no
	// TimeToLive, remains.
	for(int i = 0; i < 100 && server.ourCore.numEvents() > 1; i++)
	    Thread.sleep(100);
	assertEquals("2 ", ns(ask(c, "getAll")));
    }
}
