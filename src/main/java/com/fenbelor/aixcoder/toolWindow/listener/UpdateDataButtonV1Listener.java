/*
 * Handles the v1 update-data button by only refreshing the table of the AiXcoderTarget given at
 * construction.
 */
package com.fenbelor.aixcoder.toolWindow.listener;

import com.fenbelor.aixcoder.toolWindow.view.AiXcoderTarget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/***
 * v1版本的UpdateData按钮
 * 
 * 
 *
 */
public class UpdateDataButtonV1Listener implements ActionListener {
	private AiXcoderTarget aiXcoderTarget;

	public UpdateDataButtonV1Listener(AiXcoderTarget aiXcoderTarget) {
		this.aiXcoderTarget = aiXcoderTarget;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		aiXcoderTarget.syncTableModel();
	}

}
