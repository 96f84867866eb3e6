/*
 * Runs Runnables on a fixed-size thread pool and prints the stack trace of any RuntimeException or
 * AssertionError a task throws. Callers queue work with execute, then call finishWork once to shut
 * the pool down and block until every queued task has ended. After that, the pool rejects further
 * execute calls.
 */
package renviza.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WorkQueue {

    private static final long WAIT_TIME = 100;
    private ExecutorService executor;

    public WorkQueue(int numThreads) {
        executor = Executors.newFixedThreadPool(numThreads);
    }

    public void execute(final Runnable work) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } catch (AssertionError e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void finishWork() {
        executor.shutdown();
        int secs = 0;
        try {
            while (!executor.awaitTermination(WAIT_TIME, TimeUnit.SECONDS)) {
                // The int counter takes the long step through the compound assignment, so after
                // two timed-out waits it prints 200.
                secs += WAIT_TIME;
                System.out.printf("Awaited executor termination for %d seconds\n", secs);
            }
        } catch (InterruptedException e) {
            // The pool has already been shut down here, so tasks still running keep going after
            // this exception leaves.
            throw new RuntimeException("Work queue interrupted");
        }
    }
}
