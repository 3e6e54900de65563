/*
 * Key listener that, on Ctrl or Cmd plus Right arrow with an editor helper available, has
 * RemoteView treat the key as a Right-arrow step on the inline suggestion; only key presses act.
 */
package com.fenbelor.aixcoder.listener;

import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.EditorHelper;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class SteppingListener implements KeyListener {

    @Override
    public void keyTyped(KeyEvent e) {

    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (isStepping(e)) {
            RemoteView.clearOrInsertInlay(ApplicationConfig.getInstance().getEditorHelper(), KeyEvent.VK_RIGHT, true);
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    // Ctrl/Cmd + Right arrow while an editor is active
    public boolean isStepping(KeyEvent e) {
        if ((e.isMetaDown() || e.isControlDown()) && e.getKeyCode() == KeyEvent.VK_RIGHT) {
            EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
            // Without an editor helper there is nothing to pass to RemoteView, so the key is not
            // treated as stepping.
            if (editorHelper == null) return false;
            return true;
        }
        return false;
    }

}
