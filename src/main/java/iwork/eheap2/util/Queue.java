package iwork.eheap2.util;

import java.util.Vector;

/**
 * A very simple queue object
 */
public class Queue {

    /**
     * Default constructor
     */
    public Queue() {
        queueData = new Vector();
    }

    /**
     * Add an object to the queue to be dequeued later by another thread
     * @param data object to enqueue
     */
    public synchronized void enqueue(Object data) {
        queueData.add(data);
        // Wakes a single waiting dequeue, matching the single item added.
        notify();
    }

    /**
     * Will block until an item has been enqueued to return
     * @param timeout amount of time to wait for an enqueue, 0 means never
     * timeout
     */
    public synchronized Object dequeue(long timeout) {

        /*
         * Need to do some fiddling in here in case thread interrupts happen
         * while we're waiting
         */
        long endTime = System.currentTimeMillis() + timeout;
        // wait(0) blocks without limit, so a timeout of 0 keeps remainingTime at 0.
        long remainingTime = timeout;

        while(queueData.size() == 0) {
            // Interrupts are swallowed and the wait resumes.
            try {
                // Release is checked only while empty, so queued items still drain after
                // releaseAllThreads.
                if(unblockAll) {return(null);}
                wait(remainingTime);
                // For example, timeout 500 and woken after 200 ms leaves 300 ms to wait again.
                remainingTime = (timeout == 0) ?
                    0 : endTime - System.currentTimeMillis();
                if(remainingTime <= 0 && timeout != 0) {
                    return(null);
                }
            }
            catch (InterruptedException e) { }
        }
        
        // Items come out in the order they were enqueued.
        Object retval = queueData.elementAt(0);
        queueData.removeElementAt(0);
        return(retval);
    }

    /**
     * Will block until an item is available in the queue.
     */
    public Object dequeue() {
        return(dequeue(0));
    }

    /**
     * Releases all threads currently blocked in dequeue.
     */
    public synchronized void releaseAllThreads() {
        unblockAll = true;
        notifyAll();
    }

    /**
     * After releaseAllThreads() is called, further calls to dequeue on an
     * empty queue will immediately return NULL. Reset undoes that.
     */
    public synchronized void reset() {
        unblockAll = false;
    }

    Vector queueData;
    boolean unblockAll = false;
}
