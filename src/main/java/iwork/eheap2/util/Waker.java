package iwork.eheap2.util;

/**
 * Generic Class that allows scheduling a wake up of a thread in the future by
 * calling notify on a specified object
 */
public class Waker {

    static class WakeTask implements ExecutionTask {
        public Object notifyObject;

        public void executeTask() {
            // notify needs the object's monitor, and wakes only one thread waiting on it.
            synchronized(notifyObject) {
                notifyObject.notify();
            }
        }
    }

    public void addWakeUp(Object toWake, long delay) {
        WakeTask t = new WakeTask();
        t.notifyObject = toWake;
        ourExecutor.addTask(t, delay);
    }

    /**
     * Each Waker owns its own Executor thread, started on construction.
     */
    Executor ourExecutor = new Executor("Waker Thread");
}
