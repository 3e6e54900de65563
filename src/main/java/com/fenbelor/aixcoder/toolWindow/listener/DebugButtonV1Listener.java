/*
 * Handles the v1 debug button. It reads two token files from the event-bus path chosen by the
 * enabled flag, then syncs statistics. It then logs either the aiXcoder or the IDE statistics map,
 * plus the raw token text, to the console at INFO level.
 */
package com.fenbelor.aixcoder.toolWindow.listener;

import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.toolWindow.view.AiXcoderTarget;
import com.fenbelor.common.StatisticsJson;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/***
 * v1版本的debug按钮
 * 
 * 
 *
 */
public class DebugButtonV1Listener implements ActionListener {

	@Override
	public void actionPerformed(ActionEvent e) {
		// This one flag picks both the directory the token files come from and which statistics
		// map is printed.
		boolean debugModeEnable = ConfigState.getInstance().enabled;
		try {
			String tokenTotalStr = readAllOrEmpty(debugModeEnable, "tokenTotal.txt");
			String tokenGenerateStr = readAllOrEmpty(debugModeEnable, "tokenGenerate.txt");
			// The token files are read before this sync, while the maps are read after it.
			AiXcoderTarget.syncData(debugModeEnable,true);
			StringBuilder aix_str;
			if (debugModeEnable) {
				aix_str = new StringBuilder("打开aiXcoder数据:\n");
				StatisticsJson.getInstance()
						.getAixcoder()
						.forEach((k, v) -> aix_str.append(k).append(" = ").append(v).append("\n"));
			} else {
				aix_str = new StringBuilder("关闭aiXcoder数据:\n");
				StatisticsJson.getInstance()
						.getIde()
						.forEach((k, v) -> aix_str.append(k).append(" = ").append(v).append("\n"));
			}
			aix_str.append("token指标原始数据：\n");
			aix_str.append("tokenTotal:").append(tokenTotalStr);
			aix_str.append("\ntokenGenerate:").append(tokenGenerateStr);
			ConsoleWindow.consoleLog(ConsoleWindow.LogLevel.INFO, aix_str.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A missing or unreadable file yields an empty string instead of an exception. Bytes are
	 * decoded with the platform default charset.
	 */
	private String readAllOrEmpty(boolean debugModeEnable, String filename) throws IOException {
		Path filepath = Paths.get(AixEventBus.getInstance().getPath(debugModeEnable), filename);
		return Files.isReadable(filepath) ? new String(Files.readAllBytes(filepath)) : "";
	}
}
