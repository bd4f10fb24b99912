/*
 * Reads requests from one client connection on its own thread. It wraps each request as a
 * ServerTask bound to this handler and the server, then hands it to the server's shared task
 * queue. The put lock lets the server apply only one put from this client at a time.
 */
package iwork.eheap2.server;

import iwork.eheap2.EventHeapException;
import iwork.eheap2.net.BufferedSender;
import iwork.eheap2.net.Connection;
import iwork.eheap2.net.NetConfigValues;
import iwork.eheap2.net.WireBundle;

import java.net.Socket;

//each client will get it's own task queue handler
class ClientHandler implements Runnable, NetConfigValues {

    Connection clientCon;
    EventHeapServer dispatchServer;

    boolean putLocked = false;
    
    public ClientHandler(Socket s, EventHeapServer ourServer) throws EventHeapException {
	clientCon = new BufferedSender(s);
	dispatchServer = ourServer;
    }

    public Connection getConnection() {
	return clientCon;
    }
    
    public void run() {
	Thread.currentThread().setName("ClientHandler "+clientCon.getRemoteAddress());
	while(true) {
	    // read from clientCon, then add the request to the taskQueue
	    WireBundle nextRequest;
	    try {
		nextRequest = clientCon.receive();
	    } catch (EventHeapException e) {
		// A receive failure ends the loop: the handler unregisters itself, ignores a map mismatch,
		// and the thread exits.
		try {
		    dispatchServer.removeClientHandler(this);
		} catch (EventHeapException e2) {
		}
		return;
	    }
	    ServerTask nextTask = new ServerTask();

	    nextTask.remoteRequest = nextRequest;
	    nextTask.remoteClient = this;
	    nextTask.ourServer = dispatchServer;

	    String reqTag = nextRequest.destinationTag;
	    // let clients know they finished ok
	    // before the request is actually processed

	    if("putEvent".equals(reqTag)  ||	
		       "deleteEvent".equals(reqTag) ||
		       "clear".equals(reqTag)) {
		// The null reply acts as the acknowledgement, so the client may continue before the core
		// has applied the change.
		nextTask.returnEvent(null);
	    } 
	    dispatchServer.enqueueTask(nextTask);

	}
    }

    synchronized void getPutLock() {
	while(putLocked) {
	    try {
		wait();
	    } catch (InterruptedException e) {}
	}
	putLocked = true;

    }

    synchronized void releasePutLock() {
	putLocked = false;
	notify();
    }


}
