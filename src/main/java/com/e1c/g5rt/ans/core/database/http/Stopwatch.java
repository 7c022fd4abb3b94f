package com.e1c.g5rt.ans.core.database.http;

/**
 * Measures the nanoTime span between start and stop; elapsedNanos stays 0 until stop is called.
 */
public class Stopwatch {
    public void start() {
        startTime = System.nanoTime();
    }

    public void stop() {
        elapsed = System.nanoTime() - startTime;
    }

    public long elapsedNanos() {
        return elapsed;
    }

    private long startTime;
    private long elapsed;
}
