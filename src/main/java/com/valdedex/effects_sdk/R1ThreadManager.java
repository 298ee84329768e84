/*
 * Hands runnables to one of two executors behind a lazily created shared instance. A single-thread
 * executor runs high-priority work one task at a time in submission order, while a static fixed
 * pool of eight named threads runs dispatched work concurrently.
 */
package com.valdedex.effects_sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class R1ThreadManager {

    private static volatile R1ThreadManager sThreadManager;
    private static final int MAXIMUM_POOL_SIZE = 8;
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Static, so all callers share one pool; at most 8 dispatched tasks run at once and the rest
     * wait in the queue. Threads are named R1ThreadManager-0, R1ThreadManager-1 and so on, in
     * creation order.
     */
    private static ExecutorService dispatchExecutor = Executors.newFixedThreadPool(MAXIMUM_POOL_SIZE, new ThreadFactory() {

        int num = 0;

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("R1ThreadManager-" + num++);
            t.setDaemon(false);
            return t;
        }
    });

    // Create an executorService that is a fixed pool - use the number of "cores" detected
    private ExecutorService fixedThreadExecutor = Executors.newFixedThreadPool(NUMBER_OF_CORES);
    // Create a thread for high priority events
    private ExecutorService singleHighPriorityThread = Executors.newSingleThreadExecutor();

    private void R1ThreadManager() {

    }

    /**
     * All tasks given here share one thread, so two high-priority tasks never overlap.
     */
    public void runOnHighPriority(Runnable r) {
        singleHighPriorityThread.execute(r);
    }
    
    public void runOnDispatcher(Runnable r) {
        dispatchExecutor.execute(r);
    }

    /**
     * Synchronized so that two threads making the first call at once still create a single
     * instance.
     */
    public static synchronized R1ThreadManager getInstance() {
        if (sThreadManager == null) {
            sThreadManager = new R1ThreadManager();
        }
        return sThreadManager;
    }

}
