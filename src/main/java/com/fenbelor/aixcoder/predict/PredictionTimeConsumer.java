/*
 * A callback that receives an end time and a duration.
 */
package com.fenbelor.aixcoder.predict;

@FunctionalInterface
public interface PredictionTimeConsumer {

    void consume(long endTime,long duration);

}
