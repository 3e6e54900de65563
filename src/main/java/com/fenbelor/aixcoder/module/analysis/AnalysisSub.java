/*
 * Handles requests posted on the plugin's EventBus. Main-thread handlers compute a value and write
 * it back into the event object, and async handlers pass the event's data to helper objects. It
 * also adds or removes a document listener for each editor, kept in the editor's user data under a
 * key so an editor holds at most one. That listener reanalyses the file on a pooled thread when
 * the file's timestamp changes.
 */
package com.fenbelor.aixcoder.module.analysis;

import com.intellij.codeInsight.completion.JavaPsiClassReferenceElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.module.analysis.listener.MyEditorFactoryListener;
import com.fenbelor.aixcoder.module.common.bus.AnalysisListenerBus;
import com.fenbelor.aixcoder.module.common.bus.BusCacheConfig;
import com.fenbelor.aixcoder.module.common.bus.BusFindAnyLastPackage;
import com.fenbelor.aixcoder.module.common.bus.BusNeedClassInfo;
import com.fenbelor.aixcoder.module.common.bus.BusScope;
import com.fenbelor.aixcoder.module.common.bus.BusSendAddImportedClasses;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

public class AnalysisSub {

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scope(BusScope event) {
        CurrentEditorImpl editor = event.getCurrentEditor();
        // The scope is returned through the event object itself, not through a return value.
        String scope = AiXPsiUtils.scope(editor);
        event.setScope(scope);
    }

    /** 监听请求文件内容 */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void needClassInfo(BusNeedClassInfo event) {
        // A new MyEditorFactoryListener is made for each request, and the whole event is passed as
        // the last argument along with its fields.
        MyEditorFactoryListener myEditorFactoryListener = new MyEditorFactoryListener();
        myEditorFactoryListener.needClassInfo(event.getNeedClassInfo(), event.getEditor(), event.getType(), event.getCommonPredict(), event);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void sendAddImportedClasses(BusSendAddImportedClasses event) {
        // A new RequestStaticData is made for each event, and ASYNC mode runs the send on a
        // background thread.
        RequestStaticData requestStaticData = new RequestStaticData();
        requestStaticData.sendAddImportedClasses(event.getAddImportedClassesAction(), event.getQualifiedNameList(), event.getFilePath(), event.getProjectRoot(), event.getProject());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void findAnyLastPackage(BusFindAnyLastPackage event) {
        // Only class reference completion items are handled; for any other item the qualified name
        // is never set. PSI is read inside a read action.
        if (event.getItem() instanceof JavaPsiClassReferenceElement) {
            String s = AixApplication.runReadAction(() -> AiXPsiUtils.findAnyLastPackage((JavaPsiClassReferenceElement) event.getItem()));
            event.setQualifiedName(s);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cacheClose(BusCacheConfig event) {
    }

    /**
     * This key makes "add" idempotent and lets "remove" find the exact instance that was
     * registered.
     */
    public static final Key<DocumentListener> AnalysisListenerSubDoc = new Key<>("AnalysisListenerSubDoc");

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void analysisListener(AnalysisListenerBus event) {
        Editor editor = event.getEditor();
        DocumentListener documentListener = editor.getUserData(AnalysisListenerSubDoc);
        if(event.getAction().equals("add")){
            if (documentListener == null) {
                documentListener = new AnalysisListenerSubDoc(editor);
                editor.putUserData(AnalysisListenerSubDoc, documentListener);
                // For an EditorImpl the listener's lifetime is bound to the editor's disposable;
                // other editors get a new standalone disposable.
                editor.getDocument().addDocumentListener(documentListener, editor instanceof EditorImpl
                        ? ((EditorImpl) editor).getDisposable()
                        : Disposer.newDisposable("aixAnalysisDocumentListener"));
            }
        } else if(event.getAction().equals("remove")){
            if (documentListener != null) {
                // The user data is cleared so that a later "add" creates and registers a new
                // listener.
                editor.putUserData(AnalysisListenerSubDoc, null);
                editor.getDocument().removeDocumentListener(documentListener);
            }
        }
    }

    public static class AnalysisListenerSubDoc implements DocumentListener{
        /**
         * Starts at 0, so the first change to a file with a nonzero timestamp triggers analysis.
         */
        long fileLastTime;
        private final Editor editor;

        public AnalysisListenerSubDoc(Editor editor){
            this.editor = editor;
        }
        @Override
        public void documentChanged(@NotNull DocumentEvent event) {
            VirtualFile file = MyEditorFactoryListener.findVirtualFile(editor);
            if (file == null) return;
            Project project = editor.getProject();

            // Edits that share a timestamp trigger one analysis: if the timestamp is 1000 on the
            // first change, analysis runs and 1000 is stored; a second change still at 1000 is
            // skipped.
            if (fileLastTime != file.getTimeStamp()) {
                fileLastTime = file.getTimeStamp();
                VirtualFile virtualFile = MyEditorFactoryListener.findVirtualFile(((EditorImpl) editor).getDocument());
                // The timestamp is already stored at this point, so a missing file here is not
                // retried until the timestamp changes.
                if (virtualFile == null) return;
                // Analysis runs off the event-dispatch thread, inside a read action.
                AixApplication.runReadActionOnPooledThread(() -> {
                    MyEditorFactoryListener.analyseFile(editor, project);
                });
            }
        }
    }
}
