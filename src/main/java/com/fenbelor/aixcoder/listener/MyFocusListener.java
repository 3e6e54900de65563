/*
 * Tracks which editor documents have had focus and builds from them a combined precursor text used
 * for prediction. Focus events record the document in an LRU history and add sibling files from
 * its directory until the history is full. When focus moves to a different document, the code
 * ranks every other history entry by relevance to it. The precursor text is built from entries
 * above a relevance threshold, or from history order when no ranking exists. A background task
 * re-ranks every five seconds after the focused document is modified, and fine-tune settings can
 * change the history size and limits.
 */
package com.fenbelor.aixcoder.listener;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.editor.impl.EditorComponentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigAware;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.console.AixLogger;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.module.console.LogType;
import com.fenbelor.aixcoder.module.nl2code.GenerateTasks;
import com.fenbelor.aixcoder.module.nl2code.Nl2codeHandler;
import com.fenbelor.aixcoder.predict.docinfo.DocInfo;
import com.fenbelor.aixcoder.predict.docinfo.DocRelevance;
import com.fenbelor.aixcoder.predict.docinfo.TemporaryDocInfo;
import com.fenbelor.aixcoder.util.cache.LRUCache;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MyFocusListener implements FocusListener , ConfigAware {
    private static MyFocusListener instance;
    private String allPrecursorText = "";
    private int maxHistoryFiles = 10;
    /**
     * Static and public, so all callers share the cap; it is also the relevance queue's initial
     * capacity at construction.
     */
    public static int maxPrecursorChars = 7680;
    /**
     * Ranked documents whose relevance falls below this value add no text.
     */
    private double precursorRelevanceThreshold = 0.000000000000001d;
    /**
     * Capacity is maxHistoryFiles; putToFocusHistoryCache stores entries under the document's file
     * name.
     */
    private LRUCache<String, DocInfo> focusHistory = new LRUCache<>(maxHistoryFiles);
    /**
     * Filled by resortEditorRelevance with the current focus ranked against each other history
     * entry.
     */
    private PriorityQueue<DocRelevance> relevancePriorityQueue = new PriorityQueue<>(maxPrecursorChars);
    private DocInfo currentFocus;
    private Editor currentEditor;
    /**
     * 焦点历史编辑顺序
     */
    private AixLogger focusHistoryLogger;


    /**
     * Each setting is parsed on its own, so a missing or malformed value leaves only that setting
     * unchanged. Integer.parseInt(null) throws NumberFormatException, while
     * Double.parseDouble(null) throws NullPointerException, which is why the last block catches
     * both.
     */
    private void updateByFineTune() {
        Map<String, String> fineTune = CommonUtil.getFineTunes();
        try {
            int mhf = Integer.parseInt(fineTune.get("max-history-files"));
            if (mhf != maxHistoryFiles) {
                maxHistoryFiles = mhf;
                // The history is rebuilt at the new capacity by copying the old entries in
                // descending order.
                LRUCache<String, DocInfo> oldFocusHistory = focusHistory;
                focusHistory = new LRUCache<>(mhf);
                // The replacement queue is empty, so resetPrecursorText falls back to history
                // order until the next re-ranking.
                relevancePriorityQueue = new PriorityQueue<>(mhf);
                oldFocusHistory.descendingForEach((k, v) -> focusHistory.put(k, v));
                resetPrecursorText();
            }
        } catch (NumberFormatException ignored) {
        }
        try {
            int mpc = Integer.parseInt(fineTune.get("max-precursor-chars"));
            if (mpc != maxPrecursorChars) {
                maxPrecursorChars = mpc;
                // Cached documents reset their own precursor text because the character cap
                // changed.
                focusHistory.unorderedForEachValue(DocInfo::resetPrecursorText);
                resetPrecursorText();
            }
        } catch (NumberFormatException ignored) {
        }
        try {
            double threshold = Double.parseDouble(fineTune.get("precursor-relevance-threshold"));
            if (threshold != precursorRelevanceThreshold) {
                precursorRelevanceThreshold = threshold;
                resetPrecursorText();
            }
        } catch (NumberFormatException | NullPointerException ignored) {
        }
    }


    //定时任务 每五秒检查当前文档是否修改 修改则重算相关度
    final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);


    private MyFocusListener() {
        // The first run comes after 5 seconds, and each later run comes 5 seconds after the
        // previous one ends. The work is done on the executor's single thread.
        scheduledExecutorService.scheduleWithFixedDelay(() -> {
            if (currentFocus != null) {
                // 文本修改事件触发重算相关度
                if (currentFocus.afterModified()) {
                    resortEditorRelevance();
                }
            }
        }, 5, 5, TimeUnit.SECONDS);
        focusHistoryLogger = AixLogger.of(LogType.FOCUS_HISTORY);
    }

    /**
     * 重新排序编辑器相关度
     */
    private synchronized void resortEditorRelevance() {
        relevancePriorityQueue.clear();
        ConsoleWindow.LogBuilder log = focusHistoryLogger.logBuilder();
        log.append(">>>> 重算 ").append(currentFocus.getFileName()).append(" 相关相关度").append("\n");
        List<String> removals = new ArrayList<>();
        focusHistory.forEach((k, v) -> {
            if (v.isDisposed()) {
                removals.add(k);
                return;
            }
            if (v.equals(currentFocus)) {
                return;
            }
            DocRelevance er = new DocRelevance(currentFocus,v );
            log.append(er.getIt().getFileName()).append(" : ").append(er.getRelevance()).append("\n");
            relevancePriorityQueue.add(er);
        });
        removals.forEach(d -> focusHistory.remove(d));
        log.logInfo();
        resetPrecursorText();
    }

    /**
     * The instance is created lazily without locking, and the first call also applies the
     * fine-tune settings.
     */
    public static MyFocusListener getInstance() {
        if (instance == null) {
            instance = new MyFocusListener();
            instance.updateByFineTune();
        }
        return instance;
    }

    /**
     * The editor helper is replaced on every focus gain. The PSI file is looked up under a read
     * action, and then the sibling files load on a pooled thread.
     */
    public void afterFocusGained(EditorComponentImpl editorComponent) {
        EditorImpl editor =   editorComponent.getEditor();
        currentEditor = editor;
        ApplicationConfig.getInstance().setEditorHelper(new EditorHelper(editor));
        DocumentEx document = editor.getDocument();
        // 焦点加载文件加入历史关注列表
        putHistoryFocus(editor);
        Project project = editor.getProject();
        if (project == null) {
            return;
        }
        PsiFile psiFile = AixApplication.runReadAction(() -> PsiDocumentManager.getInstance(project).getPsiFile(document));
        AixApplication.runReadActionOnPooledThread(() -> loadDirDocInfos(psiFile));
    }

    /**
     * Returns at once when the history is already full. Otherwise it adds the other files of the
     * same directory until the count reaches maxHistoryFiles. The current file is skipped, and
     * DocInfo.of may return null for a file, which is then left out.
     */
    private synchronized void loadDirDocInfos(PsiFile curPsiFile) {
        if (focusHistory.size() >= maxHistoryFiles) {
            return;
        }
        PsiDirectory psiDirectory = curPsiFile.getParent();
        if(psiDirectory!=null) {
            PsiFile[] files = psiDirectory.getFiles();
            for (PsiFile pf : files) {
                if (pf == curPsiFile) {
                    continue;
                }
                if (focusHistory.size() >= maxHistoryFiles) {
                    continue;
                }
                DocInfo noEditorDocInfo = DocInfo.of(pf);
                if (noEditorDocInfo != null) {
                    putToFocusHistoryCache(noEditorDocInfo);
                }
            }
        }
    }

    /**
     * 焦点加载文件加入历史关注列表
     *
     */
    private void putHistoryFocus(EditorImpl editor) {
        //  判断当前文件是否已经打开过
        String canonicalPath = DocInfo.getCanonicalPath(editor.getVirtualFile());
        // Files without a canonical path are never recorded or ranked.
        if (canonicalPath == null) {
            // 未知情况不加载
            return;
        }
        DocInfo focus = focusHistory.get(canonicalPath);
        // A cached entry is reused unless it is missing, disposed or temporary; in those cases a
        // fresh one is built from the editor.
        if(focus ==null || focus.isDisposed() || focus instanceof TemporaryDocInfo){
            focus = DocInfo.of(editor,canonicalPath);
            //临时文档不生效 需要 创建文件尝试
            // 未打开过文件
        }
        if (focus == null) {
            return;
        }
        DocInfo finalFocus = focus;
        focusHistoryLogger.info(() -> {
            StringBuilder sb = new StringBuilder();
            focusHistory.forEach((k, v) -> {
                sb.append(k).append("\n");
            });
            return ">>> " + finalFocus.getFileName() + " 获取到焦点。历史排序：\n" + sb;
        });

        // 历史排序
        // 判断是否是最后一个
        DocInfo lastFocus = focusHistory.getFirst();
        boolean diffFocus = !focus.equals(lastFocus);
        if (diffFocus && lastFocus!=null) {
            // 有修改 最后一个文档更新
            lastFocus.afterModified();
        }
        // The new focus goes into the history before re-ranking, so it is present while
        // resortEditorRelevance skips it by equals.
        putToFocusHistoryCache(focus);
        // 拼接前驱拼接文本
        if (diffFocus) {
            resetPrecursorText();
            currentFocus = focus;
            resortEditorRelevance();
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        Object source = e.getSource();
        // Focus events from other components are ignored.
        if (source instanceof EditorComponentImpl) {
            afterFocusGained((EditorComponentImpl)source);
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        // currentEditor is cleared before the helper check, so getCurrentFocusEditor returns null
        // even when no helper was set.
        currentEditor=null;
        EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
        if (editorHelper==null) {
            return;
        }
        Editor editor = editorHelper.getEditor();
        // 文本焦点失去时 如果有注释正在live 查找则 取消
        Nl2codeHandler.cancelTask(editor, GenerateTasks.StopCode.FOCUS_LOST);

        RemoteView.clearInlays(editor);

        AutoHint_local.remove(true);

        ApplicationConfig.getInstance().setEditorHelper(null);
    }

    /**
     * Polls a copy of the queue, so the shared ranking stays intact. Each qualifying text is put
     * in front of the text built so far, so the first polled entry ends up last. The cap is
     * checked before each entry, so the result can exceed it. For example, with a cap of 7680 and
     * texts of 5000 and 4000 chars, 5000 is below the cap, the second text is added, and the
     * result is 9000 chars.
     */
    private void resetPrecursorText() {
        focusHistoryLogger.info("resetPrecursorText");
        StringBuilder sb = new StringBuilder();
        PriorityQueue<DocRelevance> queue = new PriorityQueue<>(relevancePriorityQueue);
        if (queue.isEmpty()) {
            resetPrecursorTextByHistory();
            return;
        }
        DocRelevance er = queue.poll();
        while (er != null && sb.length() < maxPrecursorChars) {
            if (er.getRelevance() >= precursorRelevanceThreshold) {
                sb.insert(0, er.getIt().getPrecursorText());
            }
            er = queue.poll();
        }
        allPrecursorText = sb.toString();
    }

    /**
     * Walks the history and puts each entry's text in front of the rest while the total stays
     * below the cap; returning false ends the walk.
     */
    private void resetPrecursorTextByHistory() {
        focusHistoryLogger.info("resetPrecursorTextByHistory");
        StringBuilder sb = new StringBuilder();
        focusHistory.stoppableForEach((k, ei) -> {
            if (sb.length() < maxPrecursorChars) {
                sb.insert(0, ei.getPrecursorText());
                return true;
            }
            return false;
        }, 1);
        allPrecursorText = sb.toString();
    }

    public List<PsiClass> getCurrentClassBlock() {
        // Returns an empty list when nothing has focus or the focused document was disposed.
        return currentFocus != null && !currentFocus.isDisposed() ?
                currentFocus.getPsiClassBlocks() :
                Collections.emptyList();
    }

    public String getAllPrecursorText() {
        return allPrecursorText;
    }

    public int getMaxPrecursorChars() {
        return maxPrecursorChars;
    }

    /**
     * Looks for an existing entry with an equal value. A non-temporary document replaces that
     * entry under its file name, which moves it in the LRU order. A temporary document never
     * replaces an existing entry and is added only when no equal entry exists.
     */
    private void putToFocusHistoryCache(DocInfo docInfo) {
        boolean override = !(docInfo instanceof TemporaryDocInfo);
        Map.Entry<String, DocInfo> existingEntry = focusHistory.get1stMatchEntryByValue(docInfo);
        if (existingEntry != null) {
            if(override){
                focusHistory.remove(existingEntry.getKey());
                focusHistory.put(docInfo.getFileName(), docInfo);
            }
        } else {
            focusHistory.put(docInfo.getFileName(), docInfo);
        }
    }

    public static Editor getCurrentFocusEditor(){
        // This may create the singleton, and it returns null after focus is lost.
        return getInstance().currentEditor;
    }

    @Override
    public void afterConfigApplied() {
        updateByFineTune();
    }
}
