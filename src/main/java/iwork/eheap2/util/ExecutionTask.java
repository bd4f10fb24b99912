/*
 * Single callback that Executor invokes once a task's delay has elapsed.
 */
package iwork.eheap2.util;

public interface ExecutionTask {
    void executeTask();
}
