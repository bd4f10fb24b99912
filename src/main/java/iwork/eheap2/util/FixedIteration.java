/*
 * Caps a PeriodicTask at a fixed run count; subclasses supply the work.
 */
package iwork.eheap2.util;

public abstract class FixedIteration implements PeriodicTask {
    int iterations;
    int currentIter = -1;

    public abstract boolean init();
    public abstract void finish();
    public abstract void executeTask();

    public int getCurrentIteration() { return(currentIter); }
    public int getTotalIterations() { return(iterations); }

    public boolean executionsComplete() {
        // Pre-increments from -1, so with iterations 3 it returns false at 0, 1 and 2 and true at
        // 3, giving three executeTask calls.
        if(++currentIter < iterations) {return(false);}
        return(true);
    }

    public FixedIteration(int iterations) { this.iterations = iterations; }
}
