/*
 * Carries one client request and its handler, and sends replies back to that client; it doubles as
 * the EventReturn for wait requests.
 */
package iwork.eheap2.server;

import iwork.eheap2.EventHeapException;
import iwork.eheap2.net.Connection;
import iwork.eheap2.net.WireBundle;

class ServerTask implements EventReturn {

    WireBundle remoteRequest;
    ClientHandler remoteClient;
    EventHeapServer ourServer;

    public void returnEvents(ServerEvent[] eventReturn) {

	WireBundle returnBundle = new WireBundle();
	// Replies go to the tag the request named for answers; a null outTuples means no result.
	returnBundle.destinationTag = remoteRequest.returnTag;
	returnBundle.returnTag = null;
	returnBundle.outTuples = eventReturn;

	// send tuple back to launching client
	Connection sendBack = remoteClient.getConnection();

	try {
	    sendBack.send(returnBundle);

	} catch (EventHeapException e) {
	    // A failed send drops this client from the server's map; errors from that removal are
	    // ignored.
	    try {
		ourServer.removeClientHandler(remoteClient);
	    } catch (EventHeapException e2) {
	    }
	}
    }

    public void returnEvent(ServerEvent eventReturn) {

	ServerEvent[] returnTuples;

	if(eventReturn != null) {

	    returnTuples = new ServerEvent[1];
	    returnTuples[0] = eventReturn;
	} else {
	    returnTuples = null;
	}
	returnEvents(returnTuples);
    }


}
