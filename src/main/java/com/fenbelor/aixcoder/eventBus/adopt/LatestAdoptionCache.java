/*
 * Holds the most recent accepted item and its source type code in a volatile static. The lookup
 * listener writes it, and a consumer reads it once through getAndClear. Each new set overwrites
 * any entry not yet read.
 */
package com.fenbelor.aixcoder.eventBus.adopt;

import java.util.AbstractMap;

/**
 * 最新采纳的预测项的缓存
 */
public final class LatestAdoptionCache {
    /**
     * 用采纳的系统预测
     */
    public static final int LOCAL_SYSTEM = 1;
    /**
     * 用采纳的本地预测
     */
    public static final int LOCAL_AIX_CODER = 11;
    /**
     * 用采纳的远程预测
     */
    public static final int REMOTE_AIX_CODER = 21;

    /**
     * 最新采纳的预测项的缓存
     */
    private static volatile AbstractMap.SimpleEntry<String, Integer> LAST_ADOPTION_ENTRY;

    /**
     * 记录采纳的类型
     *
     * @param lookupString 预测项
     * @param type         类型
     */
    public static void setAdoptionItem(String lookupString, int type) {
        LAST_ADOPTION_ENTRY = new AbstractMap.SimpleEntry<>(lookupString, type);
    }

    /**
     * Returns the entry and resets it to null, so a second call returns null until the next set;
     * the read and reset are two separate volatile accesses.
     */
    public static AbstractMap.SimpleEntry<String, Integer> getAndClear() {
        final AbstractMap.SimpleEntry<String, Integer> localLastAdoptionEntry = LAST_ADOPTION_ENTRY;
        LAST_ADOPTION_ENTRY = null;
        return localLastAdoptionEntry;
    }
}
