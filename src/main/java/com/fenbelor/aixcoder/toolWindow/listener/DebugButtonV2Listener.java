/*
 * Handles the v2 debug button by asking the shared StatCodeSyncExec to take a snapshot, without
 * waiting for a reply. Write failures go to the console window as errors.
 */
package com.fenbelor.aixcoder.toolWindow.listener;

import com.fenbelor.aixcoder.listener.StatCodeListener;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

/***
 * v2版本的debug按钮
 * 
 * 
 *
 */
public class DebugButtonV2Listener implements ActionListener {

	@Override
	public void actionPerformed(ActionEvent e) {
        try {
            // 执行快照
            StatCodeListener.StatCodeSyncExec.getInstance().writeCommandWithoutCareResp("snapshot");
        } catch (IOException ex) {
            ConsoleWindow.error(ex);
        }
    }
}
