/*
 * Watches one editor's document and turns each change into code log entries and, when enabled, a
 * typo-repair check. Every change first reports its offset to the current adoption lookup
 * listener. For .java files, a path with no stored text is first logged as a FILE snapshot. Each
 * insert or delete then rebuilds the previous text from the event and asks CodeLog whether it is
 * an external change. If so, a fresh FILE snapshot is logged; if not, an INSERT or DELETE record
 * is logged. The current text is then stored as the new source. Finally, with the local service,
 * typo repair and the plugin enabled, ModelChanged runs on a pooled thread with the post-change
 * offset.
 */
package com.fenbelor.aixcoder.listener;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.fenbelor.aixcoder.changed.ModelChanged;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.eventBus.adopt.AdoptFactory;
import com.fenbelor.aixcoder.eventBus.adopt.AdoptLookupListener;
import com.fenbelor.aixcoder.eventBus.log.CodeLog;
import com.fenbelor.aixcoder.eventBus.log.CodeType;
import com.fenbelor.aixcoder.interce.impl.CompletionContributorInterce;
import com.fenbelor.aixcoder.lib.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 代码录入监听
 */
public class AixDocumentListener implements DocumentListener {
    /**
     * Editor this listener was created for; the one-argument documentChanged always uses it.
     */
    final Editor editor;

    public AixDocumentListener(Editor editor) {
        this.editor = editor;
    }

    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
        if (event == null) {
            $$$reportNull$$$0(0);
        }

        // Delegates with the stored editor; the two-argument form lets a caller supply another
        // editor for the same processing.
        this.documentChanged(event, this.editor);
    }

    public void documentChanged(@NotNull DocumentEvent event, Editor editor) {
        if (event == null) {
            $$$reportNull$$$0(1);
        }

        // The offset is passed on for every change, before any of the file or editor filters
        // below.
        final AdoptLookupListener listener = AdoptFactory.getInstance().getAdapterListener();
        if(null!=listener){
            listener.setOffset(event.getOffset());
        }

        // This return exits the whole method, so non-EditorImpl editors also skip the typo-repair
        // step at the end.
        if (!(editor instanceof EditorImpl)) {
            return;
        }
        // 获取当前编辑的文件
        VirtualFile file = ((EditorImpl) editor).getVirtualFile();
        if (null != file) {
            //为java文件并且打开是代码为空时作为源码
            if (file.getPath().endsWith(".java")) {
                // documentChanged runs after the edit is applied, so this is the document's new
                // text.
                String text = event.getDocument().getText();
                // When CodeLog has nothing stored for this path, the current text becomes a FILE
                // baseline and saved source; the same event still goes on to produce an INSERT or
                // DELETE record below.
                if(CodeLog.getInstance().isFileEmpty(file.getPath())){
                    CodeLog.getInstance().logFile(System.currentTimeMillis(),
                            CodeType.FILE,
                            text,
                            ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
                                return ((EditorImpl) editor).getVirtualFile().getPath();
                            }), event.getOffset(),
                            "");
                    CodeLog.getInstance().logSourceFile(file.getPath(),text);
                }

                String content;
                // 是否有新增内容
                if (event.getNewLength() > 0) {
                    // Removing the inserted span from the new text rebuilds the pre-insert text,
                    // e.g. text "abcXYdef" with offset 3 and new length 2 gives "abc" plus "def",
                    // i.e. "abcdef".
                    String codeBefore = text.substring(0, event.getOffset());
                    String codeTail = text.substring(event.getOffset()+event.getNewLength());
                    content = (codeBefore + codeTail);
                    // When CodeLog reports the rebuilt text as an external change, the whole file
                    // is logged as FILE instead of an insert.
                    if(CodeLog.getInstance().isExternalChanges(file.getPath(),content)){
                        CodeLog.getInstance().logFile(System.currentTimeMillis(),
                                CodeType.FILE,
                                text,
                                ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
                                    return ((EditorImpl) editor).getVirtualFile().getPath();
                                }), event.getOffset(),
                                "");

                    }else{
                        // isUseComplete is true when the interceptor's BeforeNew, called here with
                        // null arguments, returns true or the key listener reports itself
                        // available.
                        CompletionContributorInterce cy = new CompletionContributorInterce();
                        boolean isUseComplete = cy.BeforeNew(null, null)
                                || MyKeyListener.getInstance().isAvailable();
                        CodeLog.getInstance().logFile(System.currentTimeMillis(),
                                CodeType.INSERT,
                                event.getNewFragment().toString(),
                                ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
                                    return ((EditorImpl) editor).getVirtualFile().getPath();
                                }), event.getOffset(),
                                "", isUseComplete);
                    }
                    //记录源码
                    CodeLog.getInstance().logSourceFile(file.getPath(),text);
                } else if (event.getOldLength() > 0) {
                    // For a deletion the old fragment is put back at the offset, e.g. text "abdef"
                    // with offset 2 and old fragment "c" gives "ab" + "c" + "def" = "abcdef".
                    String codeBefore = text.substring(0, event.getOffset());
                    String codeTail = text.substring(event.getOffset());
                    String oldFragment = event.getOldFragment().toString();
                    content = (codeBefore + oldFragment + codeTail);
                    // As with inserts, a text that CodeLog reports as an external change produces
                    // a whole-file FILE entry.
                    if(CodeLog.getInstance().isExternalChanges(file.getPath(),content)){
                        CodeLog.getInstance().logFile(System.currentTimeMillis(),
                                CodeType.FILE,
                                text,
                                ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
                                    return ((EditorImpl) editor).getVirtualFile().getPath();
                                }), event.getOffset(),
                                "");

                    }else{
                        // Otherwise only the removed fragment is logged, as DELETE.
                        CodeLog.getInstance().logFile(System.currentTimeMillis(),
                                CodeType.DELETE,
                                event.getOldFragment().toString(),
                                ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
                                    return ((EditorImpl) editor).getVirtualFile().getPath();
                                }), event.getOffset(),
                                "");
                    }
                    //记录源码
                    CodeLog.getInstance().logSourceFile(file.getPath(),text);
                }
            }
        }

        // The timestamp is taken before the pooled task is queued, so it records when the change
        // happened rather than when the task runs.
        long time = System.currentTimeMillis();
        // This part runs for every file type, unlike the logging above, but needs the local
        // service, typo repair and the plugin all enabled.
        if (CommonUtil.isLocalServiceEnabled() && (ConfigState.getInstance().typoRepair && ConfigState.getInstance().enabled)) {
            if (event.getNewLength() > 0) {
                // The offset points just past the inserted text, e.g. inserting 3 characters at 10
                // gives 13.
                int offset = event.getOffset() + event.getNewLength();

                ModelChanged modelChanged = ModelChanged.getInstance();
                ApplicationManager.getApplication().executeOnPooledThread(()->{
                    // A changedAction of "recovery" marks this change as a retracement query; the
                    // value is read and cleared on the pooled thread, so it applies to one change
                    // only.
                    String changedAction=editor.getUserData(ModelChanged.changedAction);
                    boolean retracementQuery = changedAction!=null&&changedAction.equals("recovery")?true:false;
                    editor.putUserData(ModelChanged.changedAction,null);
                    modelChanged.changed((EditorImpl) editor,true,retracementQuery, offset,time);
                });
            } else {
                //已经删除
                int offset = event.getOffset();
                ModelChanged modelChanged = ModelChanged.getInstance();
                ApplicationManager.getApplication().executeOnPooledThread(()-> {
                    try{
                            // Filtering works on a copy, then the shared list is cleared and
                            // refilled in place, so the same list object is kept.
                            List<JSONObject>temp = new ArrayList<>(ModelChanged.getInstance().getChangedList());
                            // Entries whose replacement equals the deleted text are dropped, e.g.
                            // deleting "foo" removes every entry with replacement "foo"; a blank
                            // deletion or an empty list leaves it unchanged.
                            if (temp.size()>0 && StringUtils.isNotBlank(event.getOldFragment().toString())) {
                                //过滤掉此次删除的记录
                                temp = temp.stream().filter(o -> !o.getString("replacement").equals(event.getOldFragment().toString())).collect(Collectors.toList());
                                ModelChanged.getInstance().getChangedList().clear();
                                ModelChanged.getInstance().getChangedList().addAll(temp);
                            }

                        // Deletions always pass true for the retracement query, while insertions
                        // depend on changedAction.
                        modelChanged.changed((EditorImpl) editor,true,true, offset,time);
                    }catch (Exception e){
                        // Any error in the pooled task is printed and dropped.
                        e.printStackTrace();
                    }
                });
            }
        }

    }

    private static /* synthetic */ void $$$reportNull$$$0(int n) {
        // Names the event parameter of documentChanged and always throws an
        // IllegalArgumentException.
        String string = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "event", "com/fenbelor/aixcoder/listener/AixDocumentListener", "documentChanged");
        throw new IllegalArgumentException(string);
    }

}
