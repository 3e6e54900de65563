/*
 * Handles the v2 clear button by sending reportImmediate through the shared StatCodeSyncExec
 * without waiting for a reply. A write IOException is sent to the console window.
 */
package com.fenbelor.aixcoder.toolWindow.listener;

import com.fenbelor.aixcoder.listener.StatCodeListener;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

/***
 * v2版本的清空按钮，触发立即上报
 * 
 * 
 *
 */
public class ClearButtonV2Listener implements ActionListener {

	@Override
	public void actionPerformed(ActionEvent e) {
        try {
            // 执行上报
            StatCodeListener.StatCodeSyncExec.getInstance().writeCommandWithoutCareResp("reportImmediate");
        } catch (IOException ex) {
            ConsoleWindow.error(ex);
        }
    }
}
