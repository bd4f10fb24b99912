package iwork.eheap2.server;

class RequestProcessor implements Runnable {

    EventHeapServer ourServer;
    int ourID;
    
    public RequestProcessor(EventHeapServer ourServer, int ourID) {
	this.ourServer = ourServer;
	this.ourID = ourID;
    }
    public void run() {
	Thread.currentThread().setName("RequestProcessor " + ourID);
	while(true) {
	    // wait for a request from the queue, then process it
	    ourServer.processNextTask();
	}
    }
}
