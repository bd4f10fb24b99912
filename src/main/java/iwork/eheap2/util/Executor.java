/*
 * Runs ExecutionTask callbacks on one background daemon thread after a given delay. addTask turns
 * the delay into an absolute time and inserts the entry into taskQueue, a TreeSet ordered by that
 * time. The thread waits on the set's monitor until the earliest entry is due, removes it, then
 * runs it outside the lock. Every queue access holds the taskQueue monitor, and addTask wakes the
 * thread only when the new entry becomes the earliest.
 */
package iwork.eheap2.util;

import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.TreeSet;

public class Executor {

    class ExecutionTimeTask {
        ExecutionTask task;
        long executeTime;
    
        ExecutionTimeTask(ExecutionTask task, long executeTime) {
            this.task = task;
            this.executeTime = executeTime;
        }
    }

    /**
     * Identical objects compare 0, but distinct entries with equal times compare -1, so two tasks
     * due in the same millisecond both stay in the set instead of one being dropped as a
     * duplicate.
     */
    class TimeCompare implements Comparator {
        public int compare(Object o1, Object o2) throws ClassCastException {
            if((o1 instanceof ExecutionTimeTask) && 
               (o2 instanceof ExecutionTimeTask)) {

                if(o1.equals(o2) == true) {
                    return 0;
                }
                else if(((ExecutionTimeTask)o1).executeTime <= 
                    ((ExecutionTimeTask)o2).executeTime) {
                    return -1;
                }
                else {
                    return 1;
                }
            }
            else {
                throw new ClassCastException(
                        "Can only compare ExecutionTimeTask objects");
            }
        }
    }

    static class ExecuteThread extends Thread {
        private final Executor executor;
        ExecuteThread(Executor executor) { this.executor = executor; }

        public void run() {
            // Tasks run outside the queue lock, so a task may wait for a lock whose holder is
            // calling addTask.
            while(true) {
                ExecutionTimeTask nextTask;
                synchronized(executor.taskQueue) {
                    try {
                        nextTask = (ExecutionTimeTask)executor.taskQueue.first();
                    }
                    catch(NoSuchElementException e) {
                        // Nothing scheduled; sleep until a task is added
                        try {
                            executor.taskQueue.wait();
                            continue;
                        }
                        catch(InterruptedException ignore) {
                            continue;
                        }
                    }

                    long now = System.currentTimeMillis();
            
                    // Due once executeTime is not after now; otherwise wait for the gap, e.g. 300
                    // ms for a task due at now+300, then loop to re-read first(), since addTask
                    // may have inserted an earlier task meanwhile.
                    if((nextTask.executeTime - now) <= 0) {
                        executor.taskQueue.remove(nextTask);
                    }
                    else {
                        try {
                            executor.taskQueue.wait(nextTask.executeTime - now);
                        }
                        catch(InterruptedException ignore) {
                        }
                        continue;
                    }
                }
                nextTask.task.executeTask();
            }
        }
    }

    TreeSet taskQueue = new TreeSet(new TimeCompare());

    public void addTask(ExecutionTask task, long time) {
        // The delay is relative: a time of 500 at clock T schedules the task for T+500.
        long execTime = System.currentTimeMillis() + time;
        ExecutionTimeTask newTask = new ExecutionTimeTask(task, execTime);

        synchronized(taskQueue) {
            taskQueue.add(newTask);
            // Only a new earliest entry shortens the thread's current wait, so later entries need
            // no wakeup.
            if(newTask.equals(taskQueue.first())) {
                taskQueue.notify();
            }
        }
    }

    public Executor(String name) {
        Thread e = new ExecuteThread(this);
        e.setName(name);
        e.setDaemon(true);
        e.start();
    }     
}
