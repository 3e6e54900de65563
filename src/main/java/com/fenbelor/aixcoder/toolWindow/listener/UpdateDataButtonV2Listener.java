/*
 * Handles the v2 update-data button the same way as the v2 clear button. It sends reportImmediate
 * through StatCodeSyncExec without awaiting a reply and reports write failures to the console
 * window.
 */
package com.fenbelor.aixcoder.toolWindow.listener;

import com.fenbelor.aixcoder.listener.StatCodeListener;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

/***
 * v2版本的UpdateData按钮
 * 
 * 
 *
 */
public class UpdateDataButtonV2Listener implements ActionListener {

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
