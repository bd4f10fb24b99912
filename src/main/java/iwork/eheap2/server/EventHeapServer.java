/*
 * Runs the event heap service. An accept loop starts a ClientHandler thread per connection, and
 * the handlers push ServerTasks onto one shared queue. A pool of RequestProcessor threads pulls
 * those tasks through processNextTask and applies them to a SimpleCore. Replies go back through
 * each task's EventReturn methods. Shared state is the task queue, the client map, the serial
 * counter and the request counter read by the statistics task.
 */
package iwork.eheap2.server;

import iwork.eheap2.EventHeapConfigValues;
import iwork.eheap2.EventHeapException;
import iwork.eheap2.net.NetConfigValues;
import iwork.eheap2.util.ExecutionTask;
import iwork.eheap2.util.Executor;
import iwork.eheap2.util.Queue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

//main class for EventHeapServer
//this class enqueues requests from ClientHandlers,
//and dispatches them to
//the EventHeapCore data structure

public class EventHeapServer implements Runnable, EventHeapConfigValues, NetConfigValues {

    /**
     * Shared by every ClientHandler, which adds tasks, and every RequestProcessor, which takes
     * them; processNextTask also uses it as a monitor.
     */
    Queue taskQueue = new Queue();

    ServerSocket serverSock;

    /**
     * Keyed by remote address; removeClientHandler relies on each key mapping to the handler that
     * owns that address.
     */
    Map clientMap = Collections.synchronizedMap(new HashMap(5));

    EventHeapCore ourCore;

    Object nextSerialNumLock = new Object();
    /**
     * Serial numbers for stored events start at 1 and are handed out only under nextSerialNumLock.
     */
    int nextSerialNum = 1;

    Executor executionQueue = new Executor("Server Task Execution Thread");

    Object processLock = new Object();
    /**
     * Counted per dequeued request and reset by each report, under processLock together with
     * periodStart.
     */
    int numProcessed = 0;
    long periodStart = System.currentTimeMillis();
    
    class StatsTask implements ExecutionTask {
	public void executeTask() {

	    // print status
	    synchronized(processLock) {
		long periodNow = System.currentTimeMillis();

		System.out.println("\nCurrent System Status:");
		// Rate is requests times 1000 over elapsed milliseconds, e.g. 500 requests over 10000 ms
		// gives 50 Req/s; free memory is divided by 1000000, so 2500000 bytes prints 2 MB.
		System.out.println("\tProccess rate:\t\t"+(numProcessed*1000/(periodNow-periodStart))+ " Req/s");
		System.out.println("\tEvents in space:\t"+ourCore.numEvents());
		System.out.println("\tFree Memory in JVM:\t"+(Runtime.getRuntime().freeMemory()/1000000) +" MB");
		System.out.flush();
		
		// Starting a new period here makes each report cover only the interval since the previous
		// one; the task then reschedules itself ten seconds out.
		periodStart = periodNow;
		numProcessed = 0;
	    }

	    // schedule the next report in ten seconds
	    addTask(this, 10000);
	}
    }
	


	
    public EventHeapServer(int portNum, int numberInstances) throws EventHeapException {

	try {

	    ourCore = new SimpleCore(this);

	    if(portNum == -1) 
		portNum = 4535;

	    serverSock = new ServerSocket(portNum);
	    //start up request processor
	    for(int i = 0; i < numberInstances; i++) {
		// Daemon threads, so the processors do not keep the JVM alive; main keeps it running by
		// joining the accept thread.
		Thread rQH = new Thread(new RequestProcessor(this, i));
		rQH.setDaemon(true);
		rQH.start();
	    }

	    addTask(new StatsTask(), 10000);

	    
	    System.out.println("EventHeapServer Running with "+numberInstances+" processor threads on port "+portNum);
	} catch(IOException ioe) {
	    throw new EventHeapException(ioe);
	}


    }

    protected void finalize() {
	try {
	    serverSock.close();
	} catch(IOException ex) {
	}
	
    }

    public void run() {

	Thread.currentThread().setName("EventHeapServer on Port: " + serverSock.getLocalPort());

	while(true) {
	    
	    Socket clientSocket = null;
	
	    try {
		System.out.println("Awaiting new connections...");
		// Blocks until a client connects; each accepted client gets a handler, a map entry and its
		// own daemon thread.
		clientSocket = serverSock.accept();

		ClientHandler newClient = new ClientHandler(clientSocket, this);

		System.out.println("Connection accepted from " + newClient.getConnection().getRemoteAddress());

		clientMap.put(newClient.getConnection().getRemoteAddress(), newClient);
	    
		Thread cQH = new Thread(newClient);
		cQH.setDaemon(true);
		cQH.start();

	    } catch(Exception ex) {

		// Any failure while setting up a client closes its socket and the loop returns to
		// accepting, so one bad connection does not stop the server.
		System.out.println("Connection failed! (Invalid protocol?)");
		try {
		    if(clientSocket != null)
			clientSocket.close();
		} catch(IOException ioe) {
		}

	    }

	}
    }
    
    //////////////////////////////////////////
    //Task queue helper methods
    //////////////////////////////////////////

    void enqueueTask(ServerTask newTask) {
	taskQueue.enqueue(newTask);
    }

    //takes the next task from the queue and processes it
    //on the calling thread
    void processNextTask() {

	boolean needsLock = false;
	String currentTag;
	ServerTask nextTask;


	// Dequeuing and taking a put lock both happen under the queue monitor, so no other processor
	// can dequeue until this client's lock is granted; a client's puts are thus applied one after
	// another in arrival order.
	synchronized(taskQueue) {
	    nextTask = (ServerTask) taskQueue.dequeue();

	    // puts from the same client are serialized by its put lock
	    currentTag = nextTask.remoteRequest.destinationTag;
	    if("putEvent".equals(currentTag)) {
		nextTask.remoteClient.getPutLock();
		needsLock = true;
	    }
	}

	synchronized(processLock) {
	    numProcessed++;
	}
	    

	try {
		
	    System.out.println(currentTag);
	    if(nextTask.remoteRequest.outTuples != null)
		for(int i=0; i < nextTask.remoteRequest.outTuples.length; i++) {
		    System.out.println(nextTask.remoteRequest.outTuples[i].toString());
		}
	    System.out.flush();
	    
	    if(needsLock) {
	    // 'put' case is handled in place
		    ourCore.debugPrint("[pe]");

		    // Only the first tuple of a put is stored; it is wrapped as a ServerEvent and stamped
		    // with the next serial number before the core sees it.
		    ServerEvent eventToPut = new ServerEvent(nextTask.remoteRequest.outTuples[0]);
		
		    synchronized(nextSerialNumLock) {
			eventToPut.setSerialNum(nextSerialNum++);
		    }

		    ourCore.putEvent(eventToPut);

		    //release 'put' lock...
		    nextTask.remoteClient.releasePutLock();
		    
	    } else if("deleteEvent".equals(currentTag)) {

		ourCore.debugPrint("[de]");
		ServerEvent eventToDelete = new ServerEvent(nextTask.remoteRequest.outTuples[0]);
		ourCore.deleteEvent(eventToDelete);
		    
	    } else if("clear".equals(currentTag)) {
		ourCore.debugPrint("[ce]");
		ourCore.clear();

	    } else if("waitToRemoveEvent".equals(currentTag)) {
		ourCore.debugPrint("[te]");
		// Wait requests pass the task itself as the EventReturn, so the core decides when to
		// reply; this method sends nothing for them.
		ourCore.waitToRemoveEvent(ServerEvent.createEventArray(nextTask.remoteRequest.outTuples), nextTask.remoteRequest.seqInfo, nextTask);
		    
	    } else if("waitForEvent".equals(currentTag))  {
		ourCore.debugPrint("[we]");
		ourCore.waitForEvent(ServerEvent.createEventArray(nextTask.remoteRequest.outTuples), nextTask.remoteRequest.seqInfo, nextTask);
		    
	    } else if("snoopEvents".equals(currentTag))  {

		ServerEvent[] returnEvents =
		    ourCore.snoopEvents(ServerEvent.createEventArray(nextTask.remoteRequest.outTuples));
		nextTask.returnEvents(returnEvents);

	    } else if("getAll".equals(currentTag)) {

		ourCore.debugPrint("[ae]");
		ServerEvent[] returnEvents = ourCore.getAll();
		nextTask.returnEvents(returnEvents);
		    
	    } else if("getEvent".equals(currentTag)) {

		ourCore.debugPrint("[ge]");
		ServerEvent getReturn =
		    ourCore.getEvent(ServerEvent.createEventArray(nextTask.remoteRequest.outTuples), nextTask.remoteRequest.seqInfo);

		nextTask.returnEvent(getReturn);
		    
	    } else if("removeEvent".equals(currentTag)) {

		ourCore.debugPrint("[re]");
		ServerEvent removeReturn =
		    ourCore.removeEvent(ServerEvent.createEventArray(nextTask.remoteRequest.outTuples), nextTask.remoteRequest.seqInfo);

		nextTask.returnEvent(removeReturn);
		    
	    } else {
		ourCore.debugPrint("[U]");
	    }


	} catch(Exception ex) {

	    //if requested get put lock, release
	    if(needsLock)
		nextTask.remoteClient.releasePutLock();
	    
	    // The put lock is released first so the client's next put can proceed. Query requests
	    // still get a null reply, while put, delete and clear were already acknowledged by
	    // ClientHandler.
	    if("snoopEvents".equals(currentTag)  ||
 		       "getEvent".equals(currentTag) ||	
		       "removeEvent".equals(currentTag) ||
		       "waitForEvent".equals(currentTag) ||
		       "waitToRemoveEvent".equals(currentTag) ||
		       "getAll".equals(currentTag)) {
		nextTask.returnEvent(null);
	    }

	    System.out.println("Exception in '"+currentTag+"':");
	    ex.printStackTrace();
	    System.out.flush();
	}


    }


    //////////////////////////////////////////
    //Client handler helper methods
    //////////////////////////////////////////

    void removeClientHandler(ClientHandler clientHand) throws EventHeapException {
	// Removes by the handler's remote address, then checks the removed entry is this same handler;
	// a missing or different entry raises an exception after the removal has already happened.
	ClientHandler binding = (ClientHandler)clientMap.remove(clientHand.getConnection().getRemoteAddress());

	if(!clientHand.equals(binding)) {
	    throw new EventHeapException("Map of ClientHandlers corrupted");
	}

	System.out.println("Client "+ clientHand.getConnection().getRemoteAddress() + " removed from client map.");
    }


    void addTask(ExecutionTask task, long delayMillisec) {
	executionQueue.addTask(task,delayMillisec);
    }


    //////////////////////////////////////////


    public static void main(String[] args) {

	// Arguments are the port, then the processor thread count. A missing port becomes -1 for the
	// constructor's default, a missing count becomes 4, and non-numeric values throw from
	// parseInt.
	int portNum = -1;

	if(args.length < 1) {
	    System.out.println("No port specified, using default (4535)");
	    System.out.println("\tUSAGE: java EventHeapServer port numThreads");
	} else {
	    portNum = Integer.parseInt(args[0]);
	}

	int numberInstances = 4;

	if(args.length > 1) {
	    numberInstances = Integer.parseInt(args[1]);
	}

        EventHeapServer server;
        try {
          server = new EventHeapServer(portNum, numberInstances);
        } catch(EventHeapException ee) {
          ee.printStackTrace();
          System.exit(1);
          return;
        }


	Thread thread = new Thread(server);
	thread.start();

	try {
	    thread.join();
	} catch(InterruptedException ie) {
	}

	System.exit(0);
    }


}
