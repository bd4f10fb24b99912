/*
 * Forwards init, finish and executionsComplete to the wrapped task unchanged and pauses after each
 * executeTask.
 */
package iwork.eheap2.util;

/** 
 * Decorator class that sleeps for a random interval between iterations of the
 * nested periodic task
 */
public class RandomSleeper implements PeriodicTask {
    public boolean init() { return(nestedTask.init()); }
    public void finish() { nestedTask.finish(); }

    public boolean executionsComplete() {
        return(nestedTask.executionsComplete());
    }

    public void executeTask() {
        nestedTask.executeTask();

        try {
            // Uniform in [minSleep, maxSleep) truncated to whole ms, e.g. min 100, max 300 and
            // random 0.5 give 200; the pause also follows the final run, and an interrupt ends it
            // early.
            Thread.sleep((long)(Math.random() * (maxSleep - minSleep) + minSleep));
        }
        catch (InterruptedException e) { }
    }

    public RandomSleeper(PeriodicTask t, double sleepMin, double sleepMax) {
        nestedTask = t;
        minSleep = sleepMin;
        maxSleep = sleepMax;
    }

    public RandomSleeper(PeriodicTask t, double sleep) {
        // Equal bounds make the pause a fixed sleep ms.
        this(t, sleep, sleep);
    }

    PeriodicTask nestedTask;
    double minSleep;
    double maxSleep;
}
