/*
 * Process-wide singleton holding the shared task executor: create builds both once under the class
 * lock, and getInstance throws until create has run.
 */
package com.selbezo.base;

import java.util.concurrent.ExecutorService;

public class Engine {
    private BaseApp app;
    private static ExecutorService executor;

    private static Engine instance;

    private Engine(BaseApp app) {
        this.app = app;
    }

    public static Engine getInstance() {
        if (instance == null) {
            throw new RuntimeException("Engine not created");
        }
        return instance;
    }

    /**
     * Later calls, even with another app, change nothing.
     */
    public static void create(BaseApp app) {
        synchronized (Engine.class) {
            if (instance == null) {
                executor = NamedThreadPool.newNamedCachedPool("SelbeZo-Engine", false);
                instance = new Engine(app);
            }
        }
    }

    public ExecutorService getExecutor() {
        return executor;
    }

}
