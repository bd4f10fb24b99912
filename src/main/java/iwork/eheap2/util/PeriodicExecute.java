/*
 * Thread that drives a PeriodicTask: init, then executeTask until executionsComplete reports true,
 * then finish; finish also runs when init fails, skipping every execution.
 */
package iwork.eheap2.util;

public class PeriodicExecute extends Thread {
    PeriodicTask periodicTask;

    public void run() {
        if(periodicTask.init() != true) {
            periodicTask.finish(); 
            return;
        }

        while(periodicTask.executionsComplete() != true) {
            periodicTask.executeTask();
        }
        
        periodicTask.finish();
    }

    public PeriodicExecute(PeriodicTask periodicTask) {
        this.periodicTask = periodicTask;
    }
}
