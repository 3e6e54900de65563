package com.fenbelor.aixcoder.core;

public class HttpKit {

    private static final HttpKit kit = new HttpKit();

    /** Token of the current service; a prediction whose token changed while it ran is stale. */
    private volatile String time = String.valueOf(System.nanoTime());

    public synchronized static HttpKit build() {
        return kit;
    }

    /**
     * Returns a new ForecastServiceImpl each call; that class holds no fields.
     */
    public ForecastService Service() {
        reTime();
        return new ForecastServiceImpl();
    }

    public String getTime() {
        return time;
    }

    public void reTime() {
        time = String.valueOf(System.nanoTime());
    }
}
