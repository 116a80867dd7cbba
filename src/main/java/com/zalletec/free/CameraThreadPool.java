package com.zalletec.free;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for picture work, so pictures are handled in the order they arrive.
 */
public class CameraThreadPool {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private CameraThreadPool() {}

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
