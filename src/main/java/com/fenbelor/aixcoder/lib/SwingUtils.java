/*
 * Helpers for Swing cursor state and for running a RunnableCall across threads.
 */
package com.fenbelor.aixcoder.lib;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;

import java.awt.Cursor;

import javax.swing.JComponent;

public class SwingUtils {
    public static boolean isLoading(JComponent jComponent){
        return jComponent.getCursor().getType() == Cursor.WAIT_CURSOR;
    }

    /**
     * preHandler is only queued, so it may not finish before syncRun starts. postHandler is queued
     * in finally, so it is queued even when syncRun throws.
     */
    public static void run(RunnableCall call){
        Application application = ApplicationManager.getApplication();
        application.invokeLater(call::preHandler);
        application.executeOnPooledThread(() -> {
            try {
                call.syncRun();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                application.invokeLater(call::postHandler);
            }
        });
    }
}
