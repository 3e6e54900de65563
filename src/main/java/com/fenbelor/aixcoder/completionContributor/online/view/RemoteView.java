/*
 * Shows remote code suggestions as inline inlays in an IntelliJ editor and, on key presses, either
 * discards them or writes them into the document. A multi-line suggestion first reserves room by
 * inserting blank newlines at its start offset, then draws line i as an inlay at offset + i. All
 * display state lives in static fields shared by every editor: the drawn inlays, the reserved
 * breaks, the pending suggestion and its start offset. The show methods fill this state,
 * clearInlays undoes it, and clearOrInsertInlay consumes the pending suggestion on the right arrow
 * key. Document edits run inside write commands, while drawing is queued to the event thread with
 * invokeLater.
 */
package com.fenbelor.aixcoder.completionContributor.online.view;

import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.lang.Language;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.CodeFormatterFacade;
import com.fenbelor.aixcoder.AiXcoderNotifications;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.core.SimilarCodeSearcher;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.eventBus.adopt.LatestAdoptionCache;
import com.fenbelor.aixcoder.eventBus.log.CodeLog;
import com.fenbelor.aixcoder.eventBus.log.CodeType;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.common.bus.BusAddImports;
import com.fenbelor.aixcoder.module.common.bus.PsiEventBus;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.module.nl2code.GenerateTasks;
import com.fenbelor.aixcoder.module.nl2code.Nl2codeCall;
import com.fenbelor.aixcoder.module.nl2code.Nl2codeHandler;
import com.fenbelor.aixcoder.module.nl2code.RemoteResult;
import com.fenbelor.aixcoder.module.stat.AdoptionType;
import com.fenbelor.aixcoder.module.stat.RemotePredictionTracker;
import com.fenbelor.aixcoder.module.stat.StatFileWrite;
import com.fenbelor.aixcoder.module.stat.Token;
import com.fenbelor.aixcoder.util.AixStringUtils;
import com.fenbelor.aixcoder.core.FillElement;

import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class RemoteView {

    /**
     * Built once at class load from the default code style settings for the language whose ID is
     * JAVA.
     */
    public static final CodeFormatterFacade formatterFacade = new CodeFormatterFacade(CodeStyleSettings.getDefaults(),
            Language.findLanguageByID("JAVA"));
    /**
     * Cleared to null at the start of every handled key press in clearOrInsertInlay.
     */
    public static final Key<InlayClass> inRange = new Key<>("inRange");
    /**
     * Set to SHOW by show before any drawing, including when the fill turns out to be empty.
     */
    public static final Key<PredictStatus> PREDICT_STATUS = new Key<>("predict_status");
    /**
     * Offset where clearInlays should start deleting reserved breaks after a partial acceptance
     * moved the caret; it is read once and then reset to null.
     */
    public static final Key<Integer> EDITOR_MOVED_OFFSET = new Key<>("editor_moved_offset");
    /**
     * Every inlay currently drawn, across all editors; it is disposed and emptied in clearInlays
     * and again at the start of each showInlaysNew redraw.
     */
    public static final List<Inlay<MyEditorCustomElementRenderer>> inlayClassList = new ArrayList<>();
    /**
     * The suggestion the right arrow accepts; the show methods set it, and clearOrInsertInlay sets
     * it back to null when it inserts the text.
     */
    public static InlayClass inlayClass;
    /**
     * One entry per reserved newline; only its size matters when clearing, while showInlaysNew
     * trims entries from its end when a suggestion shrinks.
     */
    private static final ArrayList<Integer> lineBreaksInserted = new ArrayList<>();
    /**
     * Start offset of the latest suggestion; clearInlays deletes from here instead of the caret
     * when the last nl2code task stopped by click.
     */
    private static Integer predictionStartPos = null;
    // 特殊情况 开头是这些 不清除
    private static final List<Integer> inlayHideSkip = Arrays.asList(KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_SHIFT, KeyEvent.VK_CAPS_LOCK, KeyEvent.VK_UNDEFINED);

    /**
     * Reports reserved line breaks, not drawn inlays, so a single-line suggestion leaves this
     * false.
     */
    public static boolean hasInlays() {
        return lineBreaksInserted != null && !lineBreaksInserted.isEmpty();
    }

    public static void setHintEnable(boolean enable) {
        ConfigState.getInstance().hintEnable = enable;
    }

    public static void clearInlays(final Editor editor) {
        clearInlays(editor, true);
    }

    /**
     * Must run on the event thread because it edits the document through write commands;
     * showInlays calls it through invokeAndWait for that reason.
     */
    public static void clearInlays(final Editor editor, boolean deleteHelpPopup) {
        // 清除注释消息
        Integer flagBlank = editor.getUserData(Nl2codeHandler.nl2CodeTaskBlankKey);
        // The stored offset marks two characters reserved for an nl2code task; the key is reset
        // before deleting, so a second clear cannot delete them again.
        if (flagBlank != null) {
            editor.putUserData(Nl2codeHandler.nl2CodeTaskBlankKey, null);
            WriteCommandAction.runWriteCommandAction(editor.getProject(), () -> {
                editor.getDocument().deleteString(flagBlank, flagBlank + 2);
            });
        }

        //清除注释提示弹窗提示
        JBPopup helpPopup = editor.getUserData(Nl2codeHandler.nl2CodeHelpKey);
        // The popup is cancelled later on the event thread; passing false leaves both the popup
        // and its key untouched.
        if (helpPopup != null && deleteHelpPopup) {
            editor.putUserData(Nl2codeHandler.nl2CodeHelpKey, null);
            ApplicationManager.getApplication().invokeLater(helpPopup::cancel);
        }

        // Reserved breaks are removed as text, because they are real characters in the document
        // and not just drawings.
        if (lineBreaksInserted.size() > 0) {
            WriteCommandAction.runWriteCommandAction(editor.getProject(), () -> {
                int caretOffset;
                // Deletion starts at predictionStartPos after a click stop, otherwise at the
                // offset stored after a partial acceptance, otherwise at the caret.
                if (predictionStartPos != null && clearDueToClick(editor)) {
                    caretOffset = predictionStartPos;
                } else {
                    // 取消 先删除 移动到移动后的位置
                    Integer editorMovedOffset = editor.getUserData(EDITOR_MOVED_OFFSET);
                    if (editorMovedOffset != null) {
                        caretOffset = editorMovedOffset;
                        editor.putUserData(EDITOR_MOVED_OFFSET, null);
                    } else {
                        caretOffset = editor.getCaretModel().getOffset();
                    }
                }

                int linesNum = lineBreaksInserted.size();
                String text = editor.getDocument().getText();
                int textLen = text.length();
                int endOffset = caretOffset;
                // Walks forward over at most as many consecutive newlines as were reserved and
                // stops at the first other character. For example, with 3 reserved, start 10 and
                // text "\n\n\nx" there, endOffset ends at 13 and 10..13 is deleted; if the user
                // had typed at 10, nothing is deleted.
                while (linesNum > 0 && endOffset < textLen) {
                    char ch = text.charAt(endOffset);
                    if (ch == '\n') {
                        endOffset++;
                        linesNum--;
                    } else {
                        break;
                    }
                }
                try {
                    editor.getDocument().deleteString(caretOffset, endOffset);
                } catch (Exception e) {
                    ConsoleWindow.consoleLog(ConsoleWindow.LogLevel.INFO, e.getMessage());
                }

                // The bookkeeping is reset even when deletion stopped early or threw, so stale
                // breaks are never counted twice.
                lineBreaksInserted.clear();
                predictionStartPos = null;
            });

        }
        // Disposes through a copy of the list and then empties it, so every later show starts from
        // an empty list.
        new ArrayList<>(inlayClassList).forEach(Disposable::dispose);
        inlayClassList.clear();//必须清空，否则遗留脏数据
    }

    // 用户有没有生成过任务且点了
    private static boolean clearDueToClick(Editor editor) {
        // True only when the last nl2code task exists and ended with the CLICK stop code.
        GenerateTasks task = editor.getUserData(Nl2codeHandler.lastNl2CodeTaskKey);
        if (task != null) {
            return task.getStopCode() == GenerateTasks.StopCode.CLICK;
        }
        return false;
    }

    /**
     * Multi-line display of a FillElement: clears synchronously, reserves lines.length - 1
     * newlines at the caret, then draws each line with a trailing space.
     */
    public void showInlays(final FillElement value, final EditorImpl editor, RemotePredictionTracker tracker) {
        String fill = value.getFill();
        // A nonzero type means part of the fill is already typed; for example, fill "foo(bar)"
        // with current "foo" leaves "(bar)".
        if (value.getType() != 0) {
            fill = fill.substring(value.getCurrent().length());
        }

        // split drops trailing empty strings, so "a\n" gives one line and reserves no newline.
        String[] lines = fill.split("\n");
        if (lines.length > 1) {
            // 关闭智能感知
            final LookupEx activeLookup = LookupManager.getActiveLookup(editor);
            if (activeLookup != null) {
                final LookupImpl lookup = (LookupImpl) activeLookup;
                ApplicationManager.getApplication().invokeLater(lookup::hide);
            }
        }

        // 清除老的提示
        ApplicationManager.getApplication().invokeAndWait(() -> clearInlays(editor));

        // The caret is read after the clear, so it reflects any newline deletion the clear
        // performed.
        int offset = ApplicationManager.getApplication().runReadAction((Computable<Integer>) () -> editor.getCaretModel().getOffset());
        // 插入预留空间
        if (lines.length > 1) {
            WriteCommandAction.runWriteCommandAction(editor.getProject(), () -> {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < lines.length - 1; i++) {
                    builder.append('\n');
                    lineBreaksInserted.add(offset + i);
                }
                editor.getDocument().insertString(offset, builder.toString());
            });
        }
        ApplicationManager.getApplication().invokeLater(() -> {
            tracker.markShown();
            // 绘制新的
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    inlayClassList.add(drawString(offset + i, lines[i] + " ", editor));
                } else {
                    inlayClassList.add(drawString(offset + i, lines[i] + " ", editor));
                }
            }
        });

    }

    /**
     * Incremental redraw of a growing suggestion: oldLineNums breaks already follow offset, and
     * needAddLineNum is the change, so old breaks are kept and only the difference is edited.
     */
    public void showInlaysNew(InlayType type, String fill, final EditorImpl editor, int offset, int needAddLineNum, int oldLineNums, RemotePredictionTracker tracker, AtomicInteger nl2codeOffset, Nl2codeCall... nl2codeCalls) {
        // Unlike the other show paths, this one neither clears first nor hides the lookup; it
        // relies on the caller's line counts matching what is already reserved.
        predictionStartPos = offset;
        String[] lines = fill.split("\n");

        editor.putUserData(Nl2codeHandler.nl2codeOffsetKey, offset);
        if (needAddLineNum > 0) {
            WriteCommandAction.runWriteCommandAction(editor.getProject(), () -> {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < needAddLineNum; i++) {
                    builder.append('\n');
                    // New breaks go after the existing ones, at offset + oldLineNums, and their
                    // offsets are recorded in the same order.
                    lineBreaksInserted.add(offset + i + oldLineNums);
                }
                editor.getDocument().insertString(offset + oldLineNums, builder.toString());
            });
        } else if (needAddLineNum < 0) {
            // 行数减少时删除多余的预留换行
            WriteCommandAction.runWriteCommandAction(editor.getProject(), () -> {
                // Removes the last -needAddLineNum breaks; for example, offset 100, oldLineNums 4
                // and needAddLineNum -2 delete 102..104 and drop two list entries.
                int toOffset = offset + oldLineNums;
                int fromOffset = toOffset + needAddLineNum;
                for (int i = -needAddLineNum; i > 0; i--) {
                    lineBreaksInserted.remove(lineBreaksInserted.size() - 1);
                }
                editor.getDocument().deleteString(fromOffset, toOffset);
            });
        }

        ApplicationManager.getApplication().invokeLater(() -> {
            // Every earlier inlay is disposed and all lines are redrawn, since the text of any
            // line may have changed.
            for (Inlay<MyEditorCustomElementRenderer> inlay : inlayClassList) {
                inlay.dispose();
            }
            inlayClassList.clear();

            final int size = lines.length;
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    inlayClassList.add(drawString(offset + i, lines[i], editor));
                } else {
                    inlayClassList.add(drawString(offset + i, lines[i], editor));
                }
                // markShown is called once per drawn line, and not at all when the tracker is
                // null, as in a partial-acceptance redisplay.
                if (tracker != null) {
                    tracker.markShown();
                }
            }
            // inlayClass is only set when a non-null call is passed, so without one the right
            // arrow has nothing to accept; the jump position is read from nl2codeOffset at draw
            // time.
            if (nl2codeCalls != null) {
                for (Nl2codeCall nl2codeCall : nl2codeCalls) {
                    if (nl2codeCall != null) {
                        // 同时记录光标跳转位置
                        FillElement fillElement = new FillElement(fill, "", new ArrayList<>(), "", nl2codeOffset.get(), "", "", "");
                        inlayClass = new InlayClass(offset, fillElement, type);
                        nl2codeCall.afterShow();
                    }
                }
            }
        });
    }

    /**
     * 逻辑行内建议：<br>
     * 1、高亮展示<br>
     * 2、可以通过修改配置控制其逐词补全还是一次插入<br>
     *
     * @param type
     * @param remoteResult
     * @param editor
     * @param offset
     * @param nl2codeCalls
     */
    public void showInlays(InlayType type, RemoteResult remoteResult, final EditorImpl editor, int offset, Nl2codeCall... nl2codeCalls) {
        // Same flow as the FillElement overload, but the text is used whole, with no trailing
        // space and a caller-chosen inlay type.
        predictionStartPos = offset;
        String[] lines = remoteResult.getText().split("\n");

        if (lines.length > 1) {
            // 关闭智能感知
            final LookupEx activeLookup = LookupManager.getActiveLookup(editor);
            if (activeLookup != null) {
                final LookupImpl lookup = (LookupImpl) activeLookup;
                ApplicationManager.getApplication().invokeLater(lookup::hide);
            }
        }

        // 清除老的提示
        ApplicationManager.getApplication().invokeAndWait(() -> clearInlays(editor));

        // 插入预留空间
        if (lines.length > 1) {
            WriteCommandAction.runWriteCommandAction(editor.getProject(), () -> {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < lines.length - 1; i++) {
                    builder.append('\n');
                    lineBreaksInserted.add(offset + i);
                }
                editor.getDocument().insertString(offset, builder.toString());
            });
        }

        // The pending suggestion is published on the calling thread before drawing is queued, with
        // the jump position taken from the result.
        FillElement fillElement = new FillElement(remoteResult.getText(), "", new ArrayList<>(), "", remoteResult.getJumpPosition().get(), "", "", "");
        inlayClass = new InlayClass(offset, fillElement, type);

        ApplicationManager.getApplication().invokeLater(() -> {
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    inlayClassList.add(drawString(offset + i, lines[i], editor));
                } else {
                    inlayClassList.add(drawString(offset + i, lines[i], editor));
                }
            }
            // afterShow runs only after all lines are drawn, in the same event-thread task.
            if (nl2codeCalls != null) {
                for (Nl2codeCall nl2codeCall : nl2codeCalls) {
                    if (nl2codeCall != null) {
                        nl2codeCall.afterShow();
                    }
                }
            }
        });
    }

    /**
     * With autoTest the remaining fill is split on single spaces for word-by-word acceptance, for
     * example "int a = 1" gives four tokens; otherwise the whole fill is one token.
     */
    public static List<String> getTokens(FillElement fillElement, boolean autoTest) {
        String fill = fillElement.getFill();
        if (fillElement.getType() != 0) {
            fill = fill.substring(fillElement.getCurrent().length());
        }
        List<String> tokenList = new ArrayList<>();
        if (Boolean.TRUE.equals(autoTest)) {
            tokenList.addAll(tokens(fill));
        } else {
            tokenList.add(fill);
        }
        return tokenList;
    }

    // autotest 逐词确认 默认一次全部确认
    public static void clearOrInsertInlay(EditorHelper helper, int keyCode, boolean autoTest) {
        // Returns without any change for a null helper, a skipped key or when nothing is drawn, so
        // the suggestion survives those events.
        if (helper == null) {
            return;
        }
        if (inlayHideSkip.contains(keyCode)) {
            return;
        }
        if (RemoteView.inlayClassList.isEmpty()) {
            return;
        }

        Editor editor = helper.getEditor();
        editor.putUserData(inRange, null);
        // A non-EditorImpl editor has inRange cleared but nothing else changed.
        if (!(editor instanceof EditorImpl)) {
            return;
        }
        Project project = editor.getProject();
        // An accepted nl2code body goes on the blank line reserved for it, so the blank stays.
        if (keyCode == KeyEvent.VK_RIGHT && RemoteView.inlayClass != null) {
            editor.putUserData(Nl2codeHandler.nl2CodeTaskBlankKey, null);
        }
        // 清空编辑器中的行间提示信息
        clearInlays(editor);

        // Read after clearing, because clearInlays leaves inlayClass alone; any key other than the
        // right arrow just discards the suggestion.
        InlayClass inlayClass = RemoteView.inlayClass;
        // 不是右方向键时只清除
        if (keyCode != KeyEvent.VK_RIGHT || inlayClass == null) {
            return;
        }

        // Consumed before inserting, so a repeated right arrow cannot insert the same text twice.
        RemoteView.inlayClass = null;
        setHintEnable(false);
        Document document = editor.getDocument();
        FillElement fillElement = inlayClass.getFillElement();
        int offset = inlayClass.getOffset();

        // 取按空格切分后前缀
        List<String> tokens = getTokens(fillElement, autoTest);
        int offerCount = 0;
        StringBuilder insertBuilder = new StringBuilder();
        int size = tokens.size();

        // Takes the first token and keeps going only while the next token is empty. For example,
        // ["int", "", "a", "b"] inserts "int  ", sets offerCount to 2 and leaves "a b" as the new
        // fill; in the default mode the single token is inserted whole.
        for (int i = 0; i < size; i++) {
            ++offerCount;
            String item = tokens.get(i);
            insertBuilder.append(item);
            // 还有后续的
            if (size - 1 != i) {
                insertBuilder.append(" ");
            }
            // 只有下一个是空串（连续空格）时继续
            if (size - 1 <= i || !tokens.get(i + 1).equals("")) {
                break;
            }
        }
        String inlayInitValue = fillElement.getCurrent();
        String insertInlayValue = insertBuilder.toString();
        // 已经插入的 先移除
        List<String> insertedTokens = tokens.subList(offerCount, tokens.size());
        // Joining with single spaces rebuilds the rest exactly, because empty tokens stand for the
        // extra spaces.
        fillElement.setFill(String.join(" ", insertedTokens.toArray(new String[0])));

        WriteCommandAction.runWriteCommandAction(project, () -> {
            // When the typed prefix no longer matches the text just before offset, that span is
            // rewritten with the prefix before the suggestion is inserted.
            if (StringUtils.isNotBlank(inlayInitValue) && !(document.getText(new TextRange(offset - inlayInitValue.length(), offset)).equals(inlayInitValue))) {
                document.deleteString(offset - inlayInitValue.length(), offset);
                document.insertString(offset - inlayInitValue.length(), inlayInitValue);
            }
            LatestAdoptionCache.setAdoptionItem(insertInlayValue, LatestAdoptionCache.REMOTE_AIX_CODER);

            document.insertString(offset, insertInlayValue);

            int moveOffset = offset + insertInlayValue.length();
            // 全部插入时 偏移量减去关键词的长度
            editor.getCaretModel().moveToOffset(insertedTokens.isEmpty() ? moveOffset - fillElement.getKeySize() : moveOffset);
            if (insertedTokens.isEmpty()) {
                return;
            }

            // 清空current 用剩余的fill继续展示
            fillElement.setCurrent("");
            // 只绘制 插入后的线
            if (fillElement.getFill().contains("\n")) {
                // Only a multi-line rest reserves breaks there for the next clear to remove.
                editor.putUserData(EDITOR_MOVED_OFFSET, moveOffset);
                RemoteView remoteView = new RemoteView();
                // Breaks are counted from the remaining text with oldLineNums 0, and the empty
                // call makes showInlaysNew publish inlayClass so the next right arrow accepts the
                // rest.
                remoteView.showInlaysNew(InlayType.XL, fillElement.getFill(), (EditorImpl) editor, moveOffset, fillElement.getFill().split("\n").length - 1, 0, null, new AtomicInteger(0), () -> {});
            } else {
                // 单行展示
                RemoteView remoteView = new RemoteView();
                // show reads the caret, already moved to moveOffset, as its new offset.
                remoteView.show(fillElement, (EditorImpl) editor);
            }

        });

        // Statistics, reference lookup and import hints run only after the final, complete
        // acceptance outside autoTest.
        if (autoTest || !insertedTokens.isEmpty()) {
            return;
        }

        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // 查询参考代码
            retrieveReference(insertInlayValue, editor, inlayClass.getType());
            if (AixEventBus.getInstance().isEnable()) {
                // The last argument is the typed prefix, which afterInlayInsert receives as
                // insertInlayValue.
                afterInlayInsert(insertInlayValue, offset, editor, inlayInitValue);
            }

            try {
                // 插入行内后 提示importMenu  内容有短暂延时更新
                Thread.sleep(200);
                VirtualFile virtualFile = FileDocumentManager.getInstance().getFile(editor.getDocument());
                if (virtualFile == null || project == null) {
                    return;
                }
                PsiFile psiFile = AixApplication.runReadAction(() -> PsiManager.getInstance(project).findFile(virtualFile));
                if (psiFile == null) {
                    return;
                }
                // 用于生产import菜单
                PsiEventBus.getInstance().post(new BusAddImports(insertBuilder.toString(), offset, editor, psiFile));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Records one acceptance in several logs, using the text with blanks removed; any exception is
     * printed and skips the remaining steps.
     */
    private static void afterInlayInsert(String finalInsertInlayValue, int offset, Editor editor, String insertInlayValue) {
        try {
            finalInsertInlayValue = AixEventBus.removeBlanks(finalInsertInlayValue);
            StatFileWrite.getInstance().WriteCoderLog(finalInsertInlayValue, offset);
            StatFileWrite.getInstance().WriteAdoptFile(finalInsertInlayValue + "\n");
            // The file path is read inside a read action because this runs on a pooled thread.
            CodeLog.getInstance().logFile(System.currentTimeMillis(), CodeType.APPLY_INLAY,
                    finalInsertInlayValue,
                    ApplicationManager.getApplication().runReadAction((Computable<String>) () -> ((EditorImpl) editor).getVirtualFile().getPath()),
                    offset, "");
            Token.useInlay(finalInsertInlayValue, insertInlayValue, true);
            Token.useInlay(finalInsertInlayValue, insertInlayValue, false);
            StatFileWrite.getInstance().WriteAdoption(finalInsertInlayValue);
            // Adoption is credited with the length of the blank-stripped text, not the inserted
            // text.
            RemotePredictionTracker.getCurrent(editor).adopt(AdoptionType.REMOTE, finalInsertInlayValue.length());
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Splits on single spaces, so "a  b " gives ["a", "", "b"]: runs of spaces yield empty tokens
     * and trailing spaces vanish; the returned list has a fixed size.
     */
    public static List<String> tokens(String str) {
        String[] arr = str.split(" ");
        return Arrays.asList(arr);
    }

    /**
     * Scans backward from offset to the first non-blank character and reports whether it is an
     * ASCII letter; "foo(" gives false, "x = a " gives true, and an all-blank prefix gives true.
     */
    public static boolean topToken(String content, int offset) {
        content = new StringBuilder(content.substring(0, offset)).reverse().toString();
        for (int i = 0; i < content.length(); i++) {
            String at = String.valueOf(content.charAt(i));
            if (StringUtils.isBlank(at)) {
                continue;
            }
            return at.matches("[a-zA-Z]");
        }
        return true;
    }

    public void show(final FillElement value, final EditorImpl editor) {
        // Uses the tracker registered for this editor.
        RemotePredictionTracker tracker = RemotePredictionTracker.getCurrent(editor);
        show(value, editor, tracker);
    }

    public void show(final FillElement value, final EditorImpl editor, RemotePredictionTracker tracker) {
        int offset = ApplicationManager.getApplication().runReadAction((Computable<Integer>) () -> editor.getCaretModel().getOffset());
        if (value.getFill().length() > 0) {
            // In autoTest mode the alert is logged on the event thread and also records the
            // cursor.
            if ("true".equals(CommonUtil.getFineTunes().get("autoTest"))) {
                ApplicationManager.getApplication().invokeAndWait(() -> {
                    CodeLog.getInstance().logFile(System.currentTimeMillis(), CodeType.ALERT_INLAY, value.getFill(),
                            ApplicationManager.getApplication().runReadAction((Computable<String>) () -> editor.getVirtualFile().getPath()),
                            offset, "", new CurrentEditorImpl(editor).getCursor());
                });
            } else {
                CodeLog.getInstance().logFile(System.currentTimeMillis(), CodeType.ALERT_INLAY, value.getFill(),
                        ApplicationManager.getApplication().runReadAction((Computable<String>) () -> editor.getVirtualFile().getPath()),
                        offset, "");
            }
        }
        // 显示状态
        editor.putUserData(PREDICT_STATUS, PredictStatus.SHOW);
        // The multi-lines setting sends even an empty fill into the multi-line path, which then
        // clears and draws an empty inlay.
        if ("true".equals(CommonUtil.getFineTunes().get("multi-lines"))) {
            RemoteView.inlayClass = new InlayClass(offset, value, InlayType.L);
            showInlays(value, editor, tracker);
            return;
        }
        String fill = value.getFill();
        if (fill.isEmpty()) {
            return;
        }
        // Marked only after the empty check, so an empty fill never counts as a shown prediction.
        tracker.markNotEmpty();
        String[] lines = fill.split("\n");
        // 清除老的提示
        ApplicationManager.getApplication().invokeLater(() -> {
            clearInlays(editor);
        });
        InlayClass inlayClass = new InlayClass(offset, value, InlayType.L);
        RemoteView.inlayClass = inlayClass;
        ResourceBundle bundle = ApplicationConfig.getInstance().getGlobalization();
        String acceptTips = bundle.getString("acceptTips");
        ApplicationManager.getApplication().invokeLater(() -> {
            // 简要提示
            boolean hasHintInfo = ConfigState.getInstance().shouldShowShadeHint();
            if (hasHintInfo) {
                // Single-line mode joins all lines with ↵ into one inlay at the caret and reserves
                // no newlines, adding the accept tip when configured.
                inlayClassList.add(drawString(offset, String.join("↵", lines) + acceptTips, editor));
            } else {
                inlayClassList.add(drawString(offset, String.join("↵", lines), editor));
            }
            tracker.markShown();
        });
    }

    /**
     * The inlay attaches to the text before offset, so it stays after that character when text is
     * inserted at offset.
     */
    private Inlay<MyEditorCustomElementRenderer> drawString(int offset, String str, EditorImpl editor) {
        return editor.getInlayModel().addInlineElement(offset, true, new MyEditorCustomElementRenderer(str, editor));
    }

    /**
     * Returns the end of the given text as line = number of pieces and column = last piece's
     * length; "ab\ncd" gives (2, 2), a trailing newline is dropped, and blank text gives null.
     */
    private LogicalPosition getLogicalPosition(String offset) {
        if (StringUtils.isBlank(offset)) {
            return null;
        }
        String[] split = offset.split("\n");
        int line = split.length;
        int col = split[split.length - 1].length();
        return new LogicalPosition(line, col);
    }

    private static void retrieveReference(String compactContent, Editor editor, InlayType inlayType) {
        Project project = editor.getProject();
        if (project == null) {
            return;
        }
        // Only nl2code and XL suggestions trigger a lookup, and only when a project exists and the
        // similar-code tab is enabled.
        if (!CommonUtil.isSimilarCodeTabEnabled()) {
            return;
        }
        if (!(inlayType == InlayType.NL_2_CODE || inlayType == InlayType.XL)) {
            return;
        }

        if (ConfigState.getInstance().autoRecommendSimilarCode) {
            SimilarCodeSearcher.fineReference(compactContent, editor);
        } else if (!ConfigState.getInstance().codeRecommendationNoticed) {
            SimilarCodeSearcher.fineReference(compactContent, editor);

            Notification showSimilarCode = AiXcoderNotifications.createFullContentNotification(AixStringUtils.getGlobalString("notice.auto_code_refer.title"),
                    AixStringUtils.getGlobalString("notice.auto_code_refer.content"), NotificationType.INFORMATION, true)
                    .addAction(NotificationAction.createSimpleExpiring(AixStringUtils.getGlobalString("notice.auto_code_refer.enable_now"), () -> {
                        ConfigState.getInstance().autoRecommendSimilarCode = true;
                    }))
                    .addAction(NotificationAction.createSimpleExpiring(AixStringUtils.getGlobalString("notice.auto_code_refer.later"), () -> {}));
            try {
                // setSuggestionType is called reflectively when the Notification class has it; if
                // the lookup or call fails, the notice is shown without it.
                Method method = showSimilarCode.getClass().getMethod("setSuggestionType", boolean.class);
                method.invoke(showSimilarCode, true);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ignored) {}

            showSimilarCode.notify(project);
            // Marked as noticed only after notify, so later acceptances skip both the lookup and
            // the notice.
            ConfigState.getInstance().codeRecommendationNoticed = true;
        }
    }

    /**
     * Pairs a suggestion with the offset where its text is inserted and its display type; the
     * fields are final, but clearOrInsertInlay still changes the fill and current prefix of the
     * shared FillElement.
     */
    public static class InlayClass {

        final int offset;

        final FillElement fillElement;

        final InlayType type;

        public InlayClass(int offset, FillElement fillElement, InlayType type) {
            this.offset = offset;
            this.fillElement = fillElement;
            this.type = type;
        }

        public int getOffset() {
            return offset;
        }

        public FillElement getFillElement() {
            return fillElement;
        }

        public InlayType getType() {
            return type;
        }
    }
}
