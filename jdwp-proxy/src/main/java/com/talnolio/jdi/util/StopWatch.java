package com.talnolio.jdi.util;

/**
 * A running time measurement, started by StopWatchImpl.create and ended by stop.
 */
public interface StopWatch {

    void stop();
}
