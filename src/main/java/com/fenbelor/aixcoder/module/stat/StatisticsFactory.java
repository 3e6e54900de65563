/*
 * Keeps in-memory usage counters for the editor in static concurrent maps: counts per key code,
 * counts of accepted predictions by kind, and character totals by document type. documentChanged
 * adds up inserted and deleted characters in .java and .py files and passes each fragment to
 * PredictLog. keyPressed counts key codes on a pooled thread. doExecute reacts to
 * completion-confirming actions: it sorts the selected lookup item into one of three kinds, writes
 * an adoption log, and for AI items adds the accepted characters and any enterprise-API use. The
 * first getInstance call creates the statistics directories under the user's home and fills the
 * package list.
 */
package com.fenbelor.aixcoder.module.stat;

import com.alibaba.fastjson.JSON;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationInfoImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.fenbelor.aixcoder.core.FillElement;
import com.fenbelor.common.PredictFillElement;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class StatisticsFactory {
    /**
     * Set by the first getInstance call and then reused.
     */
    private static StatisticsFactory INSTANCE = null;

    /**
     * The holder's static maps are created when the class is first touched; init() adds the
     * package entries and creates the directories.
     */
    private static class StatisticsFactoryInside {
        /**
         * Maps a KeyEvent key code to the number of presses seen; the constructor arguments are
         * only initial capacities.
         */
        private static final ConcurrentHashMap<Integer, Integer> KEY_PRESSED = new ConcurrentHashMap<>(108);
        private static final ConcurrentHashMap<PredictType, Integer> PREDICT = new ConcurrentHashMap<>(2);
        private static final ConcurrentHashMap<String, Map<PredictType, Integer>> PREDICT_FUNCTION = new ConcurrentHashMap<>(10);
        /**
         * Character totals: SYS_ADD and SYS_DEL from document edits, AIX_ADD for accepted AI text,
         * API_USE for accepted items that reference an enterprise package.
         */
        private static final ConcurrentHashMap<DocumentType, Integer> DOCUMENT = new ConcurrentHashMap<>(2);

        /**
         * Action ids that doExecute treats as accepting a completion; any other action is ignored.
         */
        private static final List<String> CONFIRM_ACTIONS = Arrays.asList(
                "EditorTab",
                "EditorEnter",
                "ExpandLiveTemplateByTab",
                "EditorChooseLookupItemReplace",
                "EditorChooseLookupItem");
        /**
         * Substrings that isEnterpriseApi looks for in a lookup item's tail text.
         */
        private static final List<String> ENTERPRISE_PACKAGE = new ArrayList<>();

        private static final Map<String, List<String>> CHANGE_FUNCTION_LOG = new ConcurrentHashMap<>(10);

        private static final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

        public static void init() {
            ENTERPRISE_PACKAGE.add("java.lang");
            ENTERPRISE_PACKAGE.add("java.io");

            // The cast assumes the platform's ApplicationInfo is ApplicationInfoImpl; the full
            // product name becomes a directory name, so each IDE product gets its own folder.
            ApplicationInfoImpl instance = (ApplicationInfoImpl) ApplicationInfo.getInstance();
            String ide_type = instance.getFullApplicationName();

            // Resolves to <user.home>/aiXcoder/statistics/jetbrains/<ide name>, with a changeLog
            // folder below it; the result of mkdirs is not checked.
            File statisticsPath = Paths.get(System.getProperty("user.home"), "aiXcoder", "statistics", "jetbrains", ide_type).toFile();

            File fileChangeDirectory = Paths.get(System.getProperty("user.home"), "aiXcoder", "statistics", "jetbrains", ide_type, "changeLog").toFile();
            if (!statisticsPath.exists()) {
                statisticsPath.mkdirs();
            }

            if (!fileChangeDirectory.exists()) {
                fileChangeDirectory.mkdirs();
            }
        }
    }

    /**
     * init runs only while INSTANCE is still null, right before the instance is created.
     */
    public static StatisticsFactory getInstance() {
        if (INSTANCE == null) {
            StatisticsFactoryInside.init();
            INSTANCE = new StatisticsFactory();
        }
        return INSTANCE;
    }


    @Override
    public String toString() {
        // Only the key, prediction and character counters are printed, each as a JSON object.
        StringBuilder stringBuilder = new StringBuilder("StatisticsFactory:\n");
        stringBuilder.append("按键:").append(JSON.toJSONString(StatisticsFactoryInside.KEY_PRESSED)).append("\n");
        stringBuilder.append("预测:").append(JSON.toJSONString(StatisticsFactoryInside.PREDICT)).append("\n");
        stringBuilder.append("字符数:").append(JSON.toJSONString(StatisticsFactoryInside.DOCUMENT)).append("\n");
        return stringBuilder.toString();
    }

    public void documentChanged(@NotNull DocumentEvent event, Editor editor, String path) {
        // Edits to documents that have no backing VirtualFile are ignored.
        VirtualFile virtualFile = FileDocumentManagerImpl.getInstance().getFile(event.getDocument());
        if (virtualFile == null) {
            return;
        }

        String virtualFilePath = virtualFile.getPath();
        // The file extension decides what is counted; other languages are skipped completely.
        if (virtualFilePath.endsWith(".java") || virtualFilePath.endsWith(".py")) {

            int oldLength = event.getOldLength();
            int newLength = event.getNewLength();

            // An insertion takes precedence: when "ab" is replaced by "xyz", SYS_ADD grows by 3
            // and the 2 removed characters are not added to SYS_DEL.
            if (newLength != 0) {
                PredictLog.getInstance().coderLog(event.getNewFragment().toString(), path, event.getOffset());
                String string = event.getNewFragment().toString();
                string = string.trim();
                // An insertion made only of whitespace, such as a newline followed by eight spaces
                // of indentation (9 characters), counts as 1.
                if ("\n".equals(string.trim()) || StringUtils.isBlank(string)) {
                    newLength = 1;
                }

                ConcurrentHashMap<DocumentType, Integer> document = StatisticsFactoryInside.DOCUMENT;
                // A missing key starts from 0, so the first counted insertion stores its own
                // length.
                int k = 0;
                if (document.containsKey(DocumentType.SYS_ADD)) {
                    k = document.get(DocumentType.SYS_ADD);
                }
                k += newLength;
                document.put(DocumentType.SYS_ADD, k);
            } else if (oldLength != 0) {
                // Reached only for pure deletions; the removed text is logged before its length is
                // added to SYS_DEL.
                PredictLog.getInstance().coderLogDel(event.getOldFragment().toString(), path, event.getOffset());

                ConcurrentHashMap<DocumentType, Integer> document = StatisticsFactoryInside.DOCUMENT;
                int k = 0;
                if (document.containsKey(DocumentType.SYS_DEL)) {
                    k = document.get(DocumentType.SYS_DEL);
                }
                k += oldLength;
                document.put(DocumentType.SYS_DEL, k);
            }
        }
    }

    private enum DocumentChengedType {
        ADD, DEL
    }

    public void keyPressed(KeyEvent e) {

        // Null events are ignored; the counting itself runs on a pooled thread so the key handler
        // returns at once.
        if (e == null) {
            return;
        }
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            int keyCode = e.getKeyCode();
            // Starts at 1 for this press, so a key's first press stores 1 and its tenth stores 10.
            int k = 1;
            if (StatisticsFactoryInside.KEY_PRESSED.containsKey(keyCode)) {
                k += StatisticsFactoryInside.KEY_PRESSED.get(keyCode);
            }
            StatisticsFactoryInside.KEY_PRESSED.put(keyCode, k);
        });
    }


    /**
     * @param action                 示例 EditorTab | ExpandLiveTemplateByTab | ExpandSyntaxByTab
     */
    public void doExecute(String action, @NotNull Editor editor, List<String> filterCompletionCounts, String prefix, String path) {
        // Checks for a missing or disposed editor even though the parameter is annotated NotNull.
        if (editor == null || editor.isDisposed()) {
            return;
        }
        // Without an open lookup popup that has items there is nothing to accept.
        LookupImpl lookup = (LookupImpl) LookupManager.getActiveLookup(editor);
        if (lookup == null || lookup.getList().getModel().getSize() == 0) {
            return;
        }

        // Only actions listed in CONFIRM_ACTIONS get past this check; ExpandSyntaxByTab, for
        // example, is not in the list and returns here.
        if (!StatisticsFactoryInside.CONFIRM_ACTIONS.contains(action)) {
            return;
        }

        // The selected item is read on the calling thread before the work moves to a pooled
        // thread, so later changes to the popup do not affect what is counted.
        LookupElement current = lookup.getList().getSelectedValue();
        if (current != null) {
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                // j collects the length of accepted AI text and stays 0 for other items, which
                // skips the character statistics below.
                int j = 0;

                PredictFillElement predictFillElement = null;
                // FillElement items count as SUCCESS_LONG and keep their own fill text and type;
                // items whose lookup string appears in filterCompletionCounts count as
                // SUCCESS_SHORT with type 1; anything else is logged with type 9 and not counted.
                if (current.getObject() instanceof FillElement) {
                    j += current.getLookupString().length();

                    int k = 0;
                    if (StatisticsFactoryInside.PREDICT.containsKey(PredictType.SUCCESS_LONG)) {
                        k = StatisticsFactoryInside.PREDICT.get(PredictType.SUCCESS_LONG);
                    }
                    k++;
                    StatisticsFactoryInside.PREDICT.put(PredictType.SUCCESS_LONG, k);
                    FillElement fillElement = (FillElement) current.getObject();
                    predictFillElement = new PredictFillElement(fillElement.getFill(), fillElement.getType());

                } else if (filterCompletionCounts.contains(current.getLookupString())) {
                    // Accepting "println" from filterCompletionCounts adds 7 to j and 1 to
                    // SUCCESS_SHORT.
                    j += current.getLookupString().length();
                    int k = 0;
                    if (StatisticsFactoryInside.PREDICT.containsKey(PredictType.SUCCESS_SHORT)) {
                        k = StatisticsFactoryInside.PREDICT.get(PredictType.SUCCESS_SHORT);
                    }
                    k++;
                    StatisticsFactoryInside.PREDICT.put(PredictType.SUCCESS_SHORT, k);

                    predictFillElement = new PredictFillElement(current.getLookupString(), 1);
                } else {
                    // 其他补全项
                    predictFillElement = new PredictFillElement(current.getLookupString(), 9);
                }

                // 写入到用户确认日志
                PredictLog.getInstance().adoptionLog(predictFillElement, prefix, 0L, path);

                if (j != 0) {
                    // 采纳ai
                    ConcurrentHashMap<DocumentType, Integer> document = StatisticsFactoryInside.DOCUMENT;
                    LookupElementPresentation lookupElementPresentation = new LookupElementPresentation();
                    // Rendering runs inside a read action from the pooled thread and fills the
                    // presentation, whose tail text is then searched for package names.
                    ApplicationManager.getApplication().runReadAction((Runnable) () -> current.renderElement(lookupElementPresentation));
                    String tailText = lookupElementPresentation.getTailText();

                    // 如果包含了企业API，统计下使用API的次数
                    if (isEnterpriseApi(tailText)) {
                        int k = 0;
                        if (document.containsKey(DocumentType.API_USE)) {
                            k = document.get(DocumentType.API_USE);
                        }
                        k++;
                        document.put(DocumentType.API_USE, k);
                    }
                    // 统计adopt字符数
                    int k = 0;
                    if (document.containsKey(DocumentType.AIX_ADD)) {
                        k = document.get(DocumentType.AIX_ADD);
                    }
                    // AIX_ADD grows by the accepted length; accepting a 12-character FillElement
                    // adds 12.
                    k += j;
                    document.put(DocumentType.AIX_ADD, k);
                }
            });

        }
    }

    static LookupImpl topLookupImpl = null;


    /**
     * Tail text that is null or empty never matches.
     */
    public boolean isEnterpriseApi(String tailText) {
        if (tailText == null || tailText.length() == 0) {
            return false;
        }
        int size = StatisticsFactoryInside.ENTERPRISE_PACKAGE.size();
        for (int i = 0; i < size; i++) {
            String s = StatisticsFactoryInside.ENTERPRISE_PACKAGE.get(i);
            // A plain substring test: a tail text such as " (java.lang)" matches the entry
            // "java.lang".
            if (tailText.contains(s)) {
                return true;
            }
        }

        return false;
    }
}
