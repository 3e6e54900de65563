package com.fenbelor.aixcoder.eventBus;

/**
 * A count of typed characters: type 0 counts toward the IDE totals, any other type toward aiXcoder.
 */
public class CoderSpeed {

    /**
     * Added to the IDE total when type is 0, otherwise to aiXcoder's.
     */
    private final int num;
    private final int type;

    public CoderSpeed(int num, int type) {
        this.num = num;
        this.type = type;
    }

    public int getNum() {
        return num;
    }

    public int getType() {
        return type;
    }
}
