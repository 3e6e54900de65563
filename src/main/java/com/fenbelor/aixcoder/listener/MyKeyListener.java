/*
 * Watches key presses in editors to keep code completion in step with typing. keyPressed records
 * the modifiers and whether rename or block-cursor mode is active, then logs the keystroke.
 * keyReleased notes the caret offset when a new lookup popup appears, opens completion after "= "
 * or "new " on space, and after a letter key checks whether cached completion items still match
 * the typed prefix. When none match, it schedules a completion restart. The class also holds
 * editor user-data keys and static state shared with other completion code.
 */
package com.fenbelor.aixcoder.listener;

import com.intellij.codeInsight.completion.CompletionProgressIndicator;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Key;
import com.intellij.refactoring.rename.inplace.InplaceRefactoring;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.completionContributor.AnyLastCompletionContributor;
import com.fenbelor.aixcoder.completionContributor.OpenCompletionContributor;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.core.thread.PredictionThreadPool;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.lib.CommonUtil;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 一般快捷键监听
 */
public class MyKeyListener implements KeyListener {
    //最后一次补全记录 方法名
    public static final Key<String> myLocalAix = new Key<>("myLocalAix");
    //最后一次补全记录 所有列表数据
    public static final Key<List<LookupElement>> myLocalAixList = new Key<>("myLocalAixList");
    //最后排序点
    public static final Key<Integer> sortPoint = new Key<>("sortPoint");
    //错误提示修复
    public final static Key<String> errorRecovery = new Key<>("myLocalAix");
    public final static Key<Aix> AIX = new Key<>("AIX");
    public static List<String> request_char = Arrays.asList("=");
    /**
     * Key code of the last release handled by rulesPopup.
     */
    public static int keyCode = 0;
    /**
     * Volatile so a value written on one thread is seen by readers on another.
     */
    public static volatile LookupElement systemSelectItem = null;
    public static volatile String autoSelectItem = null;
    private static final List<Integer> changedSkipKey = Arrays.asList(KeyEvent.VK_BACK_SPACE, KeyEvent.VK_ESCAPE, 2);
    private final static MyKeyListener myKeyListener = new MyKeyListener();
    private final static Logger logger = Logger.getInstance(MyKeyListener.class);
    private static Field myRestartingPrefixConditions;
    /**
     * State from the last keyPressed, read by keyReleased and isAvailable.
     */
    int modifiers = 0;
    boolean isShiftDown = false;
    boolean available;

    /**
     * Caret offset at the moment a new lookup popup was first seen.
     */
    int topOffset=0;
    LookupImpl topLookupImpl;
    /** The prefix set by the last reWalk. */
    public final StringBuffer walk = new StringBuffer();


    private MyKeyListener() {
    }

    public static MyKeyListener getInstance() {
        return myKeyListener;
    }

    /**
     * Does nothing while the prediction pool reports queued work. Otherwise it restarts the active
     * completion, if any.
     */
    public static void scheduleRestart() {
        if(PredictionThreadPool.build().getSize()>0){
            return;
        }
        CompletionProgressIndicator completionProgressIndicatorNew = CommonUtil.getCompletionProgressIndicatorNew();
        if(completionProgressIndicatorNew!=null) {
            logger.info("不匹配刷新");
            completionProgressIndicatorNew.scheduleRestart();
        }
    }


    @Override
    public void keyTyped(KeyEvent e) {
    }

    public void reWalk(String entered) {
        // A null prefix is stored as the empty string.
        walk.setLength(0);
        walk.append(entered == null ? "" : entered);
    }

    public String getEntered() {
        return walk.toString();
    }

    @Override
    public void keyPressed(KeyEvent e) {
        modifiers = e.getModifiers();
        isShiftDown = e.isShiftDown();
        EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
        // Recomputed on every key press; with no editor helper the result is true.
        available = isAvailable(editorHelper == null ? null : editorHelper.getEditor());

        AixEventBus.getInstance().keystrokeLog(e);
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * True when there is no editor, when an in-place rename is active, or when the block cursor is
     * on. The check runs under a read action.
     */
    public boolean isAvailable(Editor editor) {
        return AixApplication.<Boolean>runReadAction(() -> {
            if (editor == null) {
                return true;
            }
            // 符号 rename 快捷键告知 重构窗口提示
            if (InplaceRefactoring.getActiveInplaceRenamer(editor) != null ||
                    editor.getSettings().isBlockCursor()) {
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * Returning true tells keyReleased that completion was opened, so it skips the letter check.
     * For example, on "x = " a space opens completion when the rest of the line is blank or starts
     * with whitespace. With ")" right after the cursor it does not.
     */
    public boolean rulesPopup(KeyEvent e) {
        keyCode = e.getKeyCode();
        EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
        if(editorHelper==null){
            return false;
        }
        if (e.getKeyCode() == KeyEvent.VK_SPACE) {
            //按下空格 光标前以‘= ’或‘new ’结尾 则立即弹出补全
            String beforeCursor = CommonUtil.getBeforeCursor();
            if (StringUtils.isBlank(beforeCursor)) {
                return false;
            }
            if (beforeCursor.endsWith("= ") || beforeCursor.endsWith("new ")) {
                String afterCursorLine = CommonUtil.getAfterCursorLine();
                if (StringUtils.isNotBlank(afterCursorLine)) {
                    // Only the first character after the cursor matters; the line is non-blank
                    // here, so it has at least one character.
                    String substring1 = afterCursorLine.substring(0, 1);
                    if (StringUtils.isNotBlank(substring1)) {
                        return false;
                    }
                }
                OpenCompletionContributor.open(editorHelper.getEditor(), null);
                return true;
            }
        }
        return false;
    }

    public int getTopOffset() {
        return topOffset;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
        LookupImpl lookupImpl = ApplicationConfig.getInstance().getLookupImpl();
        // A new popup is detected by a different hash code, which resets topOffset to the caret at
        // that moment.
        if(lookupImpl!=null && (topLookupImpl==null || topLookupImpl.hashCode()!=lookupImpl.hashCode())){
            topLookupImpl = lookupImpl;
            if(editorHelper!=null) {
                topOffset=editorHelper.getCaretOffset();
            }
        }

        if (ConfigState.getInstance().enabled) {
            if (rulesPopup(e)) {
                return;
            }

            String s = String.valueOf(e.getKeyChar());
            logger.debug("KeyEvent->:{}", s);
            //输入的是字母并输入引起的  并且没有shiftDown之外的组合事件
            if (CommonUtil.isMatch_new("[a-zA-Z]", s) &&
                    (modifiers == 0 || this.isShiftDown)//防止剪切事件触发
            ) {
                try {
                    CompletionProgressIndicator completion = CommonUtil.getCompletionProgressIndicatorNew();
                    if (completion != null) {
                        // Runs later on the event queue, using the popup captured at release time.
                        ApplicationManager.getApplication().invokeLater(() -> {
                            if (completion.isRunning() ||
                                    lookupImpl == null ||
                                    !lookupImpl.isShown()) {
                                // 执行中 或者 没有弹框
                                return;
                            }
                            int size = lookupImpl.getItems().size();

                            try {
                                List<LookupElement> lookupElements = AnyLastCompletionContributor.cachedLookupElements;
                                if (lookupElements != null) {
                                    // An empty cache or an empty popup restarts completion at
                                    // once.
                                    if (lookupElements.size() == 0 || size == 0) {
                                        //没有数据
                                        scheduleRestart();
                                        return;
                                    }
                                    // The flag stays true only when no cached lookup string starts
                                    // with any new prefix, ignoring case. With prefix "ge", an
                                    // item "getName" keeps the popup, while only "setName" causes
                                    // a restart.
                                    boolean flag = true;

                                    if (editorHelper != null) {
                                        try {
                                            List<String> newPrefixs = CommonUtil.getNewPrefix();
                                            for (String newPrefix : newPrefixs) {
                                                for (LookupElement lookupElement : lookupElements) {
                                                    if (lookupElement.getLookupString().toLowerCase().startsWith(newPrefix.toLowerCase())) {
                                                        flag = false;
                                                        break;
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    if (flag) {
                                        scheduleRestart();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        });

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    public String prefix() {
        // Returns the last of the new prefixes, or "" when there are none.
        List<String> newPrefix = CommonUtil.getNewPrefix();
        if (newPrefix.size() > 0) {
            return newPrefix.get(newPrefix.size() - 1);
        }
        return "";
    }

}
