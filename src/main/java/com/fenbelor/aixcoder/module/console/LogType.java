/*
 * Lists the log categories, each with an upper-case name that is matched against the configured
 * LOG_TYPES entries and a description string.
 */
package com.fenbelor.aixcoder.module.console;

import org.jetbrains.annotations.NotNull;

public enum LogType {
    ERROR("所有错误"), UNTYPED("所有未分类"), PRECURSOR_CODE("前序代码"), FOCUS_HISTORY("看过的文件"), DOC_RELEVANCE("文件相关性"),
    PROJECT_INFO("项目分析"), REMOTE_PREDICTION("远程请求"), SYNC_CODE("sc", "代码同步"), HTTP("http 请求"),
    STATIC_ANALYSE("静态分析");

    private final String myName;
    private final String exp;

    LogType(String exp) {
        myName = name();
        this.exp = exp;
    }

    /**
     * SYNC_CODE uses this form, so its name is "SC"; the setting must list sc, in any case, rather
     * than SYNC_CODE.
     */
    LogType(@NotNull String myName, @NotNull String exp) {
        this.myName = myName.toUpperCase();
        this.exp = exp;
    }

    public String getMyName() {
        return myName;
    }

    public String getExp() {
        return exp;
    }
}
