package com.fenbelor.aixcoder.listener;

/**
 * Marks a completion item as an aiXcoder prediction; kept as user data under MyKeyListener.AIX.
 */
public class Aix {

    /**
     * True for items from the local model, false for items from the online service.
     */
    public final boolean local;

    /**
     * The FillElement type of the prediction; above 0 means a short (single token) result.
     */
    public int type;

    public Aix(boolean local, int type) {
        this.local = local;
        this.type = type;
    }
}
