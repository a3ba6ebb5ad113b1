/*
 * Runs a repeating job on one background thread created with each instance. start sets the run
 * count and pause, then starts the thread, which calls onTick with a sleep after each call and
 * calls onFinish once the count is reached. The loop ends only after stop sets the flag.
 */
package com.selbezo.core.online.lan;

public abstract class LoopTask {
    private int count = 0;
    private int maxRuns = 1;
    private int intervalMs = 1000;
    /**
     * Volatile so the worker thread sees a stop() made from another thread.
     */
    private volatile boolean stopped = false;
    private Thread worker = null;

    public abstract void onTick();
    public abstract void onFinish();

    {
        worker = new Thread(new Runnable() {
            @Override
            public void run()
            {
                while(!stopped)
                {
                    count++;
                    // With maxRuns 3, passes 1 and 2 tick and pass 3 finishes, so onTick runs
                    // maxRuns minus one times.
                    if(count < maxRuns)
                    {
                        onTick();
                        try
                        {
                            worker.sleep(intervalMs);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                            // An interrupt during the sleep ends the loop through the stop flag.
                            stop();
                        }
                    }
                    else
                    {
                        onFinish();
                    }
                }
            }
        });
    }

    /**
     * Can be called only once per instance, because a Thread throws IllegalThreadStateException if
     * started twice.
     */
    public void start(int maxRuns, int intervalMs)
    {
        this.maxRuns = maxRuns;
        this.intervalMs = intervalMs;
        worker.start();
    }

    public void stop()
    {
        this.stopped = true;
    }
}
