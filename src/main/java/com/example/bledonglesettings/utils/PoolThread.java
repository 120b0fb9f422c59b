/*
 * Process-wide holder, created eagerly when the class loads, of a fixed pool of eight worker
 * threads and a Handler bound to the main looper; getInstance returns the single instance.
 */
package com.example.bledonglesettings.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PoolThread {
    private ExecutorService gExecutor = null;
    private Handler gMainHandler = null;
    private final static int MAX_THREAD_NUM = 8;
    private static PoolThread myPoolThread = new PoolThread();


    private PoolThread() {
        // Tasks submitted while all eight threads are busy wait in the pool's queue.
        gExecutor = Executors.newFixedThreadPool(MAX_THREAD_NUM);
        gMainHandler = new Handler(Looper.getMainLooper());
    }

    public static PoolThread getInstance() {
        return myPoolThread;
    }

    public ExecutorService getPoolThread() {
        return gExecutor;
    }

    public Handler getMainHandler() {
        return gMainHandler;
    }

}
