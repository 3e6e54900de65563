/*
 * Starts a remote completion request each time the IDE asks for completions, and adds no lookup
 * items itself. Each editor keeps its in-flight OnlinePredict objects in a list under
 * MyKeyMouseListener.OnlinePredict_KEY. A new call swaps in a fresh list and marks the old list's
 * entries as overridden, so only the newest request stays current. Inlay clearing is queued on the
 * event thread, while the OnlinePredict is built and sent on a pooled thread.
 */
package com.fenbelor.aixcoder.completionContributor.online;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.util.ProcessingContext;
import com.fenbelor.aixcoder.completionContributor.online.predict.OnlinePredict;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.listener.MyKeyMouseListener;
import com.fenbelor.aixcoder.module.stat.RemotePredictionTracker;
import com.fenbelor.aixcoder.module.stat.RemoteType;
import com.fenbelor.aixcoder.predict.CommonPredict;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OnlineCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext processingContext, @NotNull CompletionResultSet completionResultSet) {
        // The result set stays empty; OnlinePredict later shows its suggestion as inlays.
        predict(parameters.getEditor(), false);
    }

    public static void predict(Editor editor, boolean insideComment) {
        // The later casts to EditorImpl depend on the instanceof check here.
        if (!ConfigState.getInstance().enabled || !AixAppServiceConfig.getInstance().isEnterpriseOrPro(editor) || !(editor instanceof EditorImpl)) {
            return;
        }
        RemotePredictionTracker.track(editor, RemoteType.L);
        CurrentEditorImpl currentEditor = new CurrentEditorImpl(editor);
        List<OnlinePredict> onlinePredicts = MyKeyMouseListener.OnlinePredict_KEY.get(editor);
        if (onlinePredicts == null) {
            onlinePredicts = new ArrayList<>();
            MyKeyMouseListener.OnlinePredict_KEY.set(editor, onlinePredicts);
        } else {
            // Installing the new list before clearing the old one lets pooled tasks still holding
            // the old list see below that they were superseded.
            MyKeyMouseListener.OnlinePredict_KEY.set(editor, new ArrayList<>());
            synchronized (onlinePredicts) {
                onlinePredicts.forEach(CommonPredict::markOverrode);
                onlinePredicts.clear();
            }
        }
        List<OnlinePredict> currentPredicts = MyKeyMouseListener.OnlinePredict_KEY.get(editor);
        ApplicationManager.getApplication().invokeLater(() -> {
            RemoteView.clearInlays((EditorImpl) editor);
        });
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // Built off the event thread because init may wait up to a minute for project info.
            OnlinePredict onlinePredict = new OnlinePredict(currentEditor);
            synchronized (currentPredicts) {
                currentPredicts.add(onlinePredict);
                // Catches a newer call that marked and cleared this list before the add, so this
                // late request is still marked overridden.
                if (MyKeyMouseListener.OnlinePredict_KEY.get(editor) != currentPredicts) {
                    onlinePredict.markOverrode();
                }
            }
            OnlinePredict.predict(editor, onlinePredict, insideComment);
        });
    }
}
