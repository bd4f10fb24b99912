/*
 * Adds setup, teardown and a loop-ending test for PeriodicExecute to drive.
 */
package iwork.eheap2.util;

public interface PeriodicTask extends ExecutionTask {
    boolean init();
    void finish();
    boolean executionsComplete();
}
