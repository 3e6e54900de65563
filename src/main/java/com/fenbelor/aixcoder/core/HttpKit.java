package com.fenbelor.aixcoder.core;

public class HttpKit {

    private static final HttpKit kit = new HttpKit();

    public synchronized static HttpKit build() {
        return kit;
    }

    /**
     * Returns a new ForecastServiceImpl each call; that class holds no fields.
     */
    public ForecastService Service() {
        ForecastService service = new ForecastServiceImpl();
        return service;
    }
}
