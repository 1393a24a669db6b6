/*
 * Provides one shared cached thread pool. All its threads carry the same name and are daemons, so
 * they never keep the JVM alive at shutdown.
 */
package kd.epm.eb.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 公共线程池
 */
public class EpmThreadPools {

    public static final ExecutorService CommPools = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "epm-eb-comm");
        thread.setDaemon(true);
        return thread;
    });
}
