package com.obterex.sdk.internal;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * FIFO queue of jobs that wait until the SDK is installed.
 */
public class JobQueue {

    public interface Job {
        void run();
    }

    private final ConcurrentLinkedQueue<Job> jobs = new ConcurrentLinkedQueue<>();

    public void add(Job job) {
        jobs.add(job);
    }

    /**
     * @return the oldest job, removed from the queue, or null when the queue is empty
     */
    public Job poll() {
        return jobs.poll();
    }
}
