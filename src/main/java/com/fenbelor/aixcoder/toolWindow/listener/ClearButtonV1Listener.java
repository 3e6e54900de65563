/*
 * Handles the v1 clear button. After the user confirms, it syncs statistics, deletes the JetBrains
 * statistics directory under the home folder and refreshes the table. On cancel it only syncs.
 */
package com.fenbelor.aixcoder.toolWindow.listener;

import com.fenbelor.aixcoder.toolWindow.view.AiXcoderTarget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

/***
 * v1版本的清空按钮
 * 
 * 
 *
 */
public class ClearButtonV1Listener implements ActionListener {
	private AiXcoderTarget aiXcoderTarget;

	public ClearButtonV1Listener(AiXcoderTarget aiXcoderTarget) {
		this.aiXcoderTarget = aiXcoderTarget;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
        String warnMessage = "清空数据后无法恢复，需要重新测试，请慎重选择";// 警告的提示消息
        String warnTitle = "全部数据清空提醒"; // 警告的标题
        // Only OK counts as confirmation, so closing the dialog takes the cancel branch.
        int res = JOptionPane.showConfirmDialog(null, warnMessage, warnTitle, JOptionPane.OK_CANCEL_OPTION);
        if (res == JOptionPane.OK_OPTION) {
            try {
                // A failed sync is only printed and does not stop the deletion below.
                AiXcoderTarget.syncData(true);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Resolves to ~/aixcoder/statistics3/jetbrains. If it is absent, nothing is deleted
            // and the table is not refreshed.
            File fp3 = Paths.get(System.getProperty("user.home"), "aixcoder", "statistics3", "jetbrains").toFile();
            if (fp3.exists()) {
                try {
                    FileUtils.deleteDirectory(fp3);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }finally {
                    // The refresh sits in finally so the table is reloaded even when deletion
                    // fails.
                    aiXcoderTarget.syncTableModel();
                }
            }
        } else {
            AiXcoderTarget.syncData(false);
            System.out.println("保存文件");
        }

	}


}
