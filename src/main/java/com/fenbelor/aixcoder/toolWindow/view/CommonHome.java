/*
 * Provides a do-nothing hook for the professional-mode style switch.
 */
package com.fenbelor.aixcoder.toolWindow.view;

public class CommonHome {

    public void setProEnableStyle(boolean isProEnable) {
        // 无需任何操作
    }

}
