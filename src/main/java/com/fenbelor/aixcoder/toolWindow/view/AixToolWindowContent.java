/*
 * Describes one tool-window tab: its title, panel, selection callback, toolbar actions and lock
 * flag. The IDE Content for the tab is attached later through setToolWindowContent. Identity rests
 * on the title alone, so two descriptors with the same title count as one tab in collections.
 * selected and isDisposed read the attached Content, so setToolWindowContent must run before them.
 */
package com.fenbelor.aixcoder.toolWindow.view;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

/**
 * AiXcoder 工具窗口内容配置对象
 * 
 * 目前用于动态注册的构建
 * 
 * 
 */
public class AixToolWindowContent {
	/**
	 * 标题
	 */
	private String title;

	/**
	 * 工具窗口对象
	 */
	private final ToolWindow toolWindow;

	/**
	 * 面板
	 */
	private final JPanel panel;

	/**
	 * 选中回调
	 */
	private final Runnable onSelected;


	/**
	 * 行为
	 */
	private final List<AnAction> anActions;

	/**
	 * 是否可以锁定
	 */
	private final boolean lockable;

	/**
	 * 工具窗口内容
	 */
	private Content toolWindowContent;

	
	
	/**
	 * Uses a do-nothing selection callback and an empty, immutable action list. A null title
	 * becomes the empty string, so equals and hashCode never see null at construction.
	 */
	AixToolWindowContent(String titles, ToolWindow toolWindow, JPanel panel, boolean lockable) {
		this.title = titles == null? "" : titles;
		this.toolWindow = toolWindow;
		this.panel = panel;
		this.onSelected = () -> {

		};
		this.anActions = Collections.emptyList();
		this.lockable = lockable;
	}

	
	AixToolWindowContent(String titles, ToolWindow toolWindow, JPanel panel, Runnable onSelected,
			List<AnAction> anActions, boolean lockable) {
		this.title = titles == null? "" : titles;
		this.toolWindow = toolWindow;
		this.panel = panel;
		this.onSelected = onSelected;
		this.anActions = anActions;
		this.lockable = lockable;
	}

	public JPanel getPanel() {
		return panel;
	}

	public Runnable getOnSelected() {
		return onSelected;
	}

	/**
	 * Builds a new array copy on each call.
	 */
	public AnAction[] getAnActionsArray() {
		return anActions.toArray(new AnAction[0]);
	}

	public List<AnAction> getAnActions() {
		return anActions;
	}

	public String getTitle() {
		return title;
	}

	public boolean isLockable() {
		return lockable;
	}

	/**
	 * Only titles are compared. setTitle changes the hash, so a descriptor renamed while inside a
	 * hash-based set may no longer be found there.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof AixToolWindowContent) {
			AixToolWindowContent that = (AixToolWindowContent) o;
			return this.title.equals(that.getTitle());
		}

		return false;
	}

	@Override
	public int hashCode() {
		return title.hashCode();
	}

	public void setToolWindowContent(Content toolWindowContent) {
		this.toolWindowContent = toolWindowContent;
	}

	public Content getToolWindowContent() {
		return toolWindowContent;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 判断是否被选中
	 * 
	 * @return
	 */
	private boolean isToolWindowSelected() {
		// Throws NullPointerException if setToolWindowContent has not been called yet.
		return toolWindowContent.isSelected();
	}

	/**
	 * 是否被选中了，目前用于动态注册UI
	 * 
	 * @param content
	 * @return
	 */
	public static boolean selected(AixToolWindowContent content) {
		// A null descriptor counts as not selected.
		return content != null && content.isToolWindowSelected();
	}

	/**
	 * 是否已释放
	 * 
	 * @return
	 */
	public boolean isDisposed() {
		// A disposed tool window returns before the Content is touched. Otherwise the tab counts
		// as disposed only when its manager exists and is disposed, so a Content without a manager
		// gives false.
		if (this.toolWindow.isDisposed()) {
			return true;
		}
		ContentManager manager = this.toolWindowContent.getManager();
		return manager != null && manager.isDisposed();
	}
}
