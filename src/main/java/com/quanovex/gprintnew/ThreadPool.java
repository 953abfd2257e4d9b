package com.quanovex.gprintnew;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 打印任务线程: one shared executor running the print jobs in order
 */
public class ThreadPool {
    private static final ThreadPool instance = new ThreadPool();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ThreadPool getInstantiation() {
        return instance;
    }

    public void addTask(Runnable task) {
        executor.execute(task);
    }
}
