package com.fenbelor.aixcoder.listener;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.impl.EditorComponentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.common.bus.AnalysisBus;
import com.fenbelor.aixcoder.module.common.bus.AnalysisListenerBus;
import com.fenbelor.aixcoder.module.nl2code.PredictionDispatcher;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Puts the plugin's listeners on every file editor of a project when it is created, and takes
 * them off when it is released. The document listeners are kept as editor user data, which also
 * marks an editor as done, so an editor reported twice (factory event and startup scan) gets one
 * set.
 */
public class AixEditorFactoryListener implements EditorFactoryListener {

    private static final AixEditorFactoryListener instance = new AixEditorFactoryListener();

    static final Key<DocumentListener> AixDocumentListenerKey = new Key<>("AixDocumentListenerKey");
    static final Key<DocumentListener> AixEventBusListenerKey = new Key<>("AixEventBusListenerKey");

    /**
     * Only its input-method part is used here: committed input-method text cancels running tasks
     * and clears inline suggestions, as a key press does through the IDE event dispatcher.
     */
    private static final MyKeyMouseListener inputMethodListener = new MyKeyMouseListener();

    public static AixEditorFactoryListener getInstance() {
        return instance;
    }

    @Override
    public void editorCreated(@NotNull EditorFactoryEvent event) {
        editorCreated(event.getEditor());
    }

    @Override
    public void editorReleased(@NotNull EditorFactoryEvent event) {
        editorReleased(event.getEditor());
    }

    public void editorCreated(Editor editor) {
        VirtualFile file = editor instanceof EditorImpl ? ((EditorImpl) editor).getVirtualFile() : null;
        if (file == null || editor.getProject() == null) {
            return;
        }
        synchronized (AixEditorFactoryListener.class) {
            if (editor.getUserData(AixDocumentListenerKey) != null) {
                return;
            }
            addDocumentListener(editor, AixDocumentListenerKey, new AixDocumentListener(editor));
            addDocumentListener(editor, AixEventBusListenerKey, new DocumentListener() {
                @Override
                public void documentChanged(@NotNull DocumentEvent event) {
                    AixEventBus.getInstance().documentChanged(event, editor);
                }
            });
            addDocumentListener(editor, HandImportListener.HandImportListenerKey, new HandImportListener(editor));
            if (isCodeStatOn()) {
                addDocumentListener(editor, StatCodeListener.StatCodeListenerKey, new StatCodeListener(file.getPath()));
            }
        }
        JComponent component = editor.getContentComponent();
        component.addFocusListener(MyFocusListener.getInstance());
        component.addKeyListener(MyKeyListener.getInstance());
        component.addInputMethodListener(inputMethodListener);
        component.addKeyListener(PredictionDispatcher.getInstance());
        component.addInputMethodListener(PredictionDispatcher.getInstance());
        if (AnalysisBus.getInstance().isEnable()) {
            AnalysisBus.getInstance().getBus().post(new AnalysisListenerBus(editor, "add"));
        }
        // An editor that already has the focus sent its focus event before the listener was on.
        if (component.hasFocus() && component instanceof EditorComponentImpl) {
            MyFocusListener.getInstance().afterFocusGained((EditorComponentImpl) component);
        }
    }

    public void editorReleased(Editor editor) {
        synchronized (AixEditorFactoryListener.class) {
            if (editor.getUserData(AixDocumentListenerKey) == null) {
                return;
            }
            removeDocumentListener(editor, AixDocumentListenerKey);
            removeDocumentListener(editor, AixEventBusListenerKey);
            removeDocumentListener(editor, HandImportListener.HandImportListenerKey);
            if (isCodeStatOn()) {
                removeDocumentListener(editor, StatCodeListener.StatCodeListenerKey);
            }
        }
        JComponent component = editor.getContentComponent();
        component.removeFocusListener(MyFocusListener.getInstance());
        component.removeKeyListener(MyKeyListener.getInstance());
        component.removeInputMethodListener(inputMethodListener);
        component.removeKeyListener(PredictionDispatcher.getInstance());
        component.removeInputMethodListener(PredictionDispatcher.getInstance());
        if (AnalysisBus.getInstance().isEnable()) {
            AnalysisBus.getInstance().getBus().post(new AnalysisListenerBus(editor, "remove"));
        }
    }

    /**
     * The code-statistics helper only takes enterprise edits with statistics on; both settings are
     * fixed for the session. StatCodeListener is not touched otherwise, since loading it arms a
     * shutdown hook that starts the helper.
     */
    private static boolean isCodeStatOn() {
        return AixAppServiceConfig.getInstance().isEnterprise() && CommonUtil.isCodeStatEnabled();
    }

    private static void addDocumentListener(Editor editor, Key<DocumentListener> key, DocumentListener listener) {
        editor.putUserData(key, listener);
        editor.getDocument().addDocumentListener(listener);
    }

    private static void removeDocumentListener(Editor editor, Key<DocumentListener> key) {
        DocumentListener listener = editor.getUserData(key);
        if (listener != null) {
            editor.putUserData(key, null);
            editor.getDocument().removeDocumentListener(listener);
        }
    }
}
