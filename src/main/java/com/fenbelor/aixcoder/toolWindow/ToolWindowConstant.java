/*
 * Holds two string constants used as tool-window names.
 */
package com.fenbelor.aixcoder.toolWindow;

public final class ToolWindowConstant {

	public static final String DOW_NAME = "Download";

	public static final String Active_NAME = "Active";

}
