/*
 * Singleton keyboard and input-method listener that turns typing in the focused editor into
 * prediction requests. Printable ASCII keys and committed input-method text start single-line
 * prediction; releasing Enter without modifiers starts multi-line generation unless help is
 * already showing. Other control characters cancel the running task and clear the inlays. Every
 * request first passes notMetConditions, where a red light suppresses exactly one request and a
 * yellow light delays the next one by 100 ms.
 */
package com.fenbelor.aixcoder.module.nl2code;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiComment;
import com.fenbelor.aixcoder.completionContributor.online.OnlineCompletionProvider;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.listener.MyFocusListener;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.module.stat.RemotePredictionExitCode;
import com.fenbelor.aixcoder.module.stat.RemotePredictionTracker;
import com.fenbelor.aixcoder.module.stat.RemoteType;

import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.AttributedCharacterIterator;

import org.apache.commons.lang3.StringUtils;

public class PredictionDispatcher implements KeyListener, InputMethodListener {
    private PredictionDispatcher() {
    }

    /**
     * Created eagerly; the red and yellow light flags live on this one instance.
     */
    private static final PredictionDispatcher instance = new PredictionDispatcher();

    public static PredictionDispatcher getInstance() {
        return instance;
    }

    @Override
    public void inputMethodTextChanged(InputMethodEvent event) {
        Editor currentFocusEditor = MyFocusListener.getCurrentFocusEditor();
        // Only committed text counts; composition updates with nothing committed are ignored.
        int committedCharacterCount = event.getCommittedCharacterCount();
        if (currentFocusEditor != null && committedCharacterCount > 0) { //只有在成功输入字符后才触发
            // The result starts with a double quote, so it is never empty. For a commit of "ab" it
            // is "\"ab"; predictSingleLine(String) only checks it for emptiness.
            StringBuilder sb = new StringBuilder("\"");
            AttributedCharacterIterator text = event.getText();
            char c = text.first();
            while (committedCharacterCount-- > 0) {
                sb.append(c);
                c = text.next();
            }
            predictSingleLine(sb.toString());
        }
    }

    @Override
    public void caretPositionChanged(InputMethodEvent event) {

    }

    @Override
    public void keyTyped(KeyEvent e) {
        // AWT delivers keyTyped before keyReleased, so typing Enter gives '\n' here and cancels
        // the current task before keyReleased starts multi-line generation.
        predictSingleLine(e.getKeyChar());
    }

    @Override
    public void keyPressed(KeyEvent e) {

    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            //避免shift、alt或ctrl组合键触发回车预测
            if (e.getModifiersEx() == 0) {
                predictMultiLine();
            }
        } else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            // Backspace is handed on at release, where its key char is 8.
            handleControlKeys(e);
        }
    }

    /**
     * Set through the static methods, then read and reset by notMetConditions.
     */
    private boolean redLight;
    private boolean yellowLight;

    public static void turnOnRedLight() {
        getInstance().redLight = true;
    }

    public static void turnOnYellowLight() {
        getInstance().yellowLight = true;
    }

    /**
     * Consumes the flag: it returns true once, then false until the red light is turned on again.
     */
    private static boolean checkRedLight() {
        PredictionDispatcher instance = getInstance();
        if (instance.redLight) {
            instance.redLight = false;
            return true;
        }
        return false;
    }

    private boolean notMetConditions(Editor editor) {
        // Because of short-circuiting, the red light is consumed only when the editor is present
        // and writable.
        if (editor == null || !editor.getDocument().isWritable() || checkRedLight()) {
            return true;
        }
        if (yellowLight) {
            // Delays the calling thread once by 100 ms, then resets the flag.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            yellowLight = false;
        }
        // The enterprise/pro check and the enabled setting are tested last, after both lights have
        // been handled.
        return !AixAppServiceConfig.getInstance().isEnterpriseOrPro(editor) || !ConfigState.getInstance().enabled;
    }

    public void predictMultiLine() {
        Editor editor = MyFocusListener.getCurrentFocusEditor();
        if (notMetConditions(editor)) {
            return;
        }
        // Inside a comment it only logs and returns, before any tracker is created.
        if (Nl2codeHandler.getCurrentElement(editor) instanceof PsiComment) {
            ConsoleWindow.info("\u5728\u6ce8\u91ca\u4e2d\u4e0d\u53d1\u8d77\u591a\u884c\u9884\u6d4b");
            return;
        }
        // The tracker is created first so that the help-shown case can be recorded as its exit
        // code.
        RemotePredictionTracker tracker = RemotePredictionTracker.track(editor, RemoteType.XL);
        //如果RemoteHelp正处于显示中则触发其他多行预测可能引发界面混乱
        if (editor.getUserData(Nl2codeHandler.nl2CodeHelpKey) == null) {
            Nl2codeHandler.doExecute(editor);
        } else {
            tracker.exit(RemotePredictionExitCode.MULTILINE_HELP_SHOWN);
        }
    }

    /**
     * 处理特殊字符键入（这些键入事件不会触发补全，但为了避免阴影文本残留，主动调用清理）
     *
     * @param e KeyEvent事件
     */
    public synchronized void handleControlKeys(KeyEvent e) {
        char c = e.getKeyChar();
        // Printable ASCII does nothing here. Ctrl+Backspace cancels and clears, while a plain
        // Backspace does not.
        if (c < 32 || c > 126) {//非可打印ASCII字符
            RemotePredictionTracker.getCurrent();
            if (c == 8 && e.getModifiersEx() == 0) {
                //无组合键的退格不清理
            } else {
                cancelTaskAndClear();
            }
        }
    }

    /**
     * 可打印字符触发单行预测，其他字符取消任务并清理
     *
     * @param c 键入字符
     */
    public synchronized void predictSingleLine(char c) {
        // For example 'a' (97) predicts, while Tab (9), Enter (10) or a non-ASCII character such
        // as é (233) cancels and clears.
        if (c >= 32 && c <= 126) {//ASCII码[32,126]
            predictSingleLine(String.valueOf(c));
        } else {
            cancelTaskAndClear(); //取消任务并清理阴影
        }
    }

    /**
     * typedText is only checked for emptiness. With isNoexcept, prediction also runs inside
     * comments; either way the comment flag is passed on.
     */
    private void predictSingleLine(String typedText) {
        Editor editor = MyFocusListener.getCurrentFocusEditor();
        if (StringUtils.isEmpty(typedText) || notMetConditions(editor)) {
            return;
        }
        boolean insideComment = Nl2codeHandler.getCurrentElement(editor) instanceof PsiComment;
        boolean predict = false;
        if (CommonUtil.isNoexcept()) {   //不忽略注释
            predict = true;
        } else if (insideComment) {
            ConsoleWindow.info("\u5728\u6ce8\u91ca\u4e2d\u4e0d\u53d1\u8d77\u5355\u884c\u9884\u6d4b");
        } else { //正常书写代码
            predict = true;
        }
        if (predict) {
            OnlineCompletionProvider.predict(editor, insideComment);
        }
    }

    private void cancelTaskAndClear() {
        cancelTaskAndClear(MyFocusListener.getCurrentFocusEditor());
    }

    /**
     * Order: stop the task with KEY_DOWN, drop the tracker, then clear the inlays. A null editor
     * does nothing.
     */
    private void cancelTaskAndClear(Editor editor) {
        if (editor == null) {
            return;
        }
        Nl2codeHandler.cancelTask(editor, GenerateTasks.StopCode.KEY_DOWN);
        RemotePredictionTracker.removeCurrent(editor);
        RemoteView.clearInlays(editor);
    }

}
