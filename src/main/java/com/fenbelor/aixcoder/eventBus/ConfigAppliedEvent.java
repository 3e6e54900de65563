/*
 * An immutable event carrying whether an applied configuration was switched on.
 */
package com.fenbelor.aixcoder.eventBus;

public class ConfigAppliedEvent {

    private final boolean on;

    public ConfigAppliedEvent(boolean on) {
        this.on = on;
    }

    public boolean isOn() {
        return on;
    }
}
