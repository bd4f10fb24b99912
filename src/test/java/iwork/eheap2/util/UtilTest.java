/*
 * Unit tests for the util classes. They check that Executor runs delayed tasks by due time and
 * accepts new tasks while one is running, and that Queue hands items out in order, times out, and
 * returns null to blocked threads on release. They also check that Waker wakes a thread waiting on
 * a monitor, and that PeriodicExecute calls init, the iterations and finish in order.
 */
package iwork.eheap2.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class UtilTest {

    @Test
    public void executorRunsTasksInDueOrder() throws Exception {
        // Shared by the executor thread and the test, and guarded by its own monitor; notify wakes
        // the wait loop below.
        final List ran = new ArrayList();
        Executor executor = new Executor("test");
        // Added out of order; run order by delay should be 0, 150, 300.
        long[] delays = {300, 0, 150};
        for(int i = 0; i < delays.length; i++) {
            final long delay = delays[i];
            executor.addTask(new ExecutionTask() {
                public void executeTask() {
                    synchronized(ran) {
                        ran.add(delay);
                        ran.notify();
                    }
                }
            }, delay);
        }
        synchronized(ran) {
            long end = System.currentTimeMillis() + 10000;
            while(ran.size() < 3 && System.currentTimeMillis() < end) {
                // The timed wait re-checks the count, so a notify missed between checks costs only
                // one poll.
                ran.wait(100);
            }
        }
        assertEquals("[0, 150, 300]", ran.toString());
    }

    @Test(timeout = 10000)
    public void addTaskIsNotHeldUpByARunningTask() throws Exception {
        final Object lock = new Object();
        final CountDownLatch started = new CountDownLatch(1);
        Executor executor = new Executor("test");
        ExecutionTask waitsForLock = new ExecutionTask() {
            public void executeTask() {
                started.countDown();
                synchronized(lock) {
                }
            }
        };
        // The first task blocks on lock while the test holds it, and started proves that task is
        // running. The second addTask must then return, or the timeout fails the test; leaving the
        // block lets both finish.
        synchronized(lock) {
            executor.addTask(waitsForLock, 0);
            started.await();
            executor.addTask(waitsForLock, 0);
        }
    }

    @Test
    public void queueHandsOutInOrderAndReleases() throws Exception {
        final Queue q = new Queue();
        q.enqueue("a");
        q.enqueue("b");
        assertEquals("a", q.dequeue());
        assertEquals("b", q.dequeue(50));
        // A timed dequeue on an empty queue gives null once the wait ends.
        assertNull(q.dequeue(50));

        final Object[] got = new Object[1];
        Thread blocked = new Thread() {
            public void run() { got[0] = q.dequeue(); }
        };
        blocked.start();
        // Gives the thread time to block in dequeue before release frees it with null.
        Thread.sleep(100);
        q.releaseAllThreads();
        blocked.join(10000);
        assertFalse(blocked.isAlive());
        assertNull(got[0]);
        // queued items still drain after a release; an empty queue answers null at once
        q.enqueue("c");
        assertEquals("c", q.dequeue());
        assertNull(q.dequeue());

        // After reset, items still come out in order, and a timed dequeue on the empty queue
        // returns null.
        q.reset();
        q.enqueue("d");
        assertEquals("d", q.dequeue());
        assertNull(q.dequeue(50));
    }

    @Test
    public void wakerWakesAWaitingThread() throws Exception {
        Object lock = new Object();
        long start = System.currentTimeMillis();
        synchronized(lock) {
            new Waker().addWakeUp(lock, 50);
            // wait gives up lock, so the Waker can take it and notify well before the 10 second
            // limit.
            lock.wait(10000);
        }
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    /**
     * Logs each callback, so one string shows the order of calls.
     */
    static class Counted extends FixedIteration {
        boolean initOk;
        String log = "";

        Counted(int iterations, boolean initOk) {
            super(iterations);
            this.initOk = initOk;
        }

        public boolean init() { log += "init "; return(initOk); }
        public void finish() { log += "finish"; }
        /**
         * Iterations are numbered from 0, as the expected log run0 run1 run2 shows.
         */
        public void executeTask() { log += "run" + getCurrentIteration() + " "; }
    }

    @Test
    public void periodicExecuteRunsInitIterationsFinish() throws Exception {
        Counted ok = new Counted(3, true);
        Counted failed = new Counted(3, false);
        PeriodicExecute[] runs = {
            new PeriodicExecute(new RandomSleeper(ok, 1, 5)), new PeriodicExecute(failed) };
        for(int i = 0; i < runs.length; i++) {
            runs[i].start();
            runs[i].join(10000);
        }
        assertEquals("init run0 run1 run2 finish", ok.log);
        // When init returns false, finish still runs but no iteration does.
        assertEquals("init finish", failed.log);
    }
}
