/*
 * Runs work on a fixed-size pool in two ways. execute wraps a Runnable and prints its
 * RuntimeException or AssertionError, while submit hands the FutureTask over unwrapped. With
 * submit, a task's exception is kept in the task and only comes back, wrapped, when get is called
 * on it. finishWork shuts the pool down and waits for it to end, after which every task in
 * getTasks is done.
 */
package renviza.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Same pool as WorkQueue, but it also keeps the Future of every task passed to submit so
 * results can be read after finishWork.
 */
public class WorkQueueResult<T> {

    private static final long WAIT_TIME = 100;
    private ExecutorService executor;
    /**
     * Filled by submit in call order and handed out as this same list by getTasks.
     */
    private List<Future<T>> tasks = new ArrayList<Future<T>>();

    public WorkQueueResult(int numThreads) {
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

    public void submit(FutureTask<T> task) {
        tasks.add(task);
        // The task itself is stored, not the Future that submit returns. The pool runs it as a
        // Runnable, so get on the stored task returns the result or throws the task's failure.
        executor.submit(task);
    }

    public List<Future<T>> getTasks() {
        return tasks;
    }

    public void finishWork() {
        executor.shutdown();
        int secs = 0;
        try {
            // Each timed-out 100-second wait adds 100 to the printed total. The loop ends only
            // once all tasks, including those from submit, have finished.
            while (!executor.awaitTermination(WAIT_TIME, TimeUnit.SECONDS)) {
                secs += WAIT_TIME;
                System.out.printf("Waiting executor termination for %d seconds\n", secs);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Work queue interrupted");
        }
    }
}
