package com.fenbelor.aixcoder.eventBus;

/**
 * Posted when the remote setting switches aiXcoder on or off.
 */
public class TargetUpdate {

    /**
     * The new state itself, not a toggle.
     */
    private final boolean enabled;

    public TargetUpdate(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
