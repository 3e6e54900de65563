/*
 * Wraps one IntelliJ editor for the completion code: it reads the caret, text, lines and fonts,
 * edits the document and its highlighters, and walks the PSI tree to decide whether a position
 * sits in plain code. insertAsync and removeAsync share the inlay list and the lineBreaksInserted
 * offsets. An insert first clears whatever the previous suggestion left, then opens blank lines at
 * the caret for a multi-line suggestion, and a later removal deletes those newlines again. Both
 * methods hand their document edits to runWriteCommandAction, and the futures they return complete
 * when that queued action has run. Most methods dereference editor, so they need the constructor
 * that takes one.
 */
package com.fenbelor.aixcoder.core;

import com.intellij.lang.Language;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.util.ui.UIUtil;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.lang.LangOptions;
import com.fenbelor.aixcoder.lib.TaskQueue;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public class EditorHelper {
    private Editor editor;

    /**
     * Inlays this helper owns; insertAsync and removeAsync copy it, empty it at once, then dispose
     * the copy, and hasInlay tests it for emptiness.
     */
    private ArrayList<Inlay> list;

    /**
     * Offsets of the newlines insertAsync opened; while it is non-empty, removal deletes newlines
     * at inlay offsets before disposing. Example: a three-line suggestion at caret offset 100
     * records 100 and 101.
     */
    private ArrayList<Integer> lineBreaksInserted = new ArrayList<>();
    private String lang;
    /**
     * Receives every action passed to runWriteCommandAction, each wrapped in a task that returns a
     * future.
     */
    TaskQueue writeCommandQueue = new TaskQueue();

    /**
     * Assigned inside the read action in getCaretOffset and returned right after; it is a field so
     * the lambda can write it.
     */
    int offset = 0;


    public EditorHelper() {
        list = new ArrayList<>();
    }

    /**
     * Chains to the no-argument constructor so the inlay list exists before the editor is set.
     */
    public EditorHelper(@NotNull Editor editor) {
        this();
        this.editor = editor;
    }

    public Editor getEditor() {
        return editor;
    }

    /**
     * When the configured theme equals the localized automatic value, darkness comes from the
     * scheme background brightness, weighted 299/587/114 per thousand, with below 125 counting as
     * dark. Example: (43,43,43) gives (12857+25241+4902)/1000 = 43, dark; white gives 255, light.
     * Otherwise it is dark only when the theme equals the localized dark value.
     */
    public boolean isBgDark() {
        if (ApplicationConfig.getInstance().getGlobalization().getString("automatic_value").equals(ConfigState.getInstance().theme)) {
            var bgColor = editor.getColorsScheme().getDefaultBackground();
            return (bgColor.getRed() * 299 + bgColor.getGreen() * 587 + bgColor.getBlue() * 114) / 1000 < 125;
        } else {
            return ApplicationConfig.getInstance().getGlobalization().getString("dark_theme_value").equals(ConfigState.getInstance().theme);
        }
    }

    /**
     * The suffix lookup is cached on first success; a null lookup returns "java" without caching,
     * so the lookup is retried on the next call.
     */
    public String getLang() {
        if (lang == null) {
            lang = ApplicationConfig.getInstance().getSuffixName(editor);
        }
        if (lang == null) {
            return "java";
        }
        return lang;
    }

    public Font getFont() {
        return new Font(editor.getColorsScheme().getEditorFontName(),
                Font.PLAIN, editor.getColorsScheme().getEditorFontSize());
    }

    /**
     * Starts from the scheme's plain font in italic, switches to a fallback font when the text has
     * characters it can't draw, then sets the size to the scheme's editor font size.
     */
    public static Font getFont(@NotNull Editor editor, @NotNull String text) {
        Font font = editor.getColorsScheme().getFont(EditorFontType.PLAIN).deriveFont(Font.ITALIC);
        font = getFontWithFallbackIfNeeded(font, text);
        return font.deriveFont((float) fontSize(editor));
    }

    /**
     * canDisplayUpTo returns -1 only when every character can be drawn; on macOS the font is
     * always returned unchanged.
     */
    public static Font getFontWithFallbackIfNeeded(@NotNull Font font, @NotNull String text) {
        if ((!SystemInfo.isMac) && (font.canDisplayUpTo(text) != -1)) {
            font = UIUtil.getFontWithFallback(font);
        }
        return font;
    }


    private static int fontSize(@NotNull Editor editor) {
        return editor.getColorsScheme().getEditorFontSize();
    }

    public FontMetrics getFontMetrics(Font font) {
        return editor.getContentComponent().getFontMetrics(font);
    }

    /**
     * Runs in two stages: the caret adjustment happens on the calling thread, and everything else
     * happens later in one queued write action. Example: "a\nb\nc" splits into three parts, so
     * need is 2; two newlines go in at a caret offset of 50, and 50 and 51 are recorded. Trailing
     * newlines add no lines because split drops trailing empty parts. Without an editor, an
     * already-completed future is returned.
     */
    public CompletableFuture<Void> insertAsync(String string, Font font,
                                               FontMetrics fontMetrics,
                                               Color backgroundColor, Color foregroundColor) {
        if (editor != null) {
            final CaretModel caretModel = editor.getCaretModel();
            if (caretModel.getVisualPosition().leansRight) {
                caretModel.moveToVisualPosition(caretModel.getVisualPosition()
                        .leanRight(false));
            }
            CompletableFuture<Void> insertComplete = new CompletableFuture<>();
            runWriteCommandAction(() -> {
                // The previous suggestion's inlays and blank lines are cleared inside the same
                // write action, so old newlines are gone before new ones are opened.
                if (editor != null && !list.isEmpty()) {
                    var tempList = new ArrayList<>(list);
                    list.clear();
                    if (lineBreaksInserted.size() > 0) {
                        // Sorted by descending offset so deletions start at the end of the
                        // document. The highest-offset inlay is skipped, so n inlays free at most
                        // n−1 newlines, matching the lines−1 newlines an insert opens.
                        tempList.sort((a, b) -> {
                            return b.getOffset() - a.getOffset();
                        });
                        var first = true;
                        for (var inlay : tempList) {
                            if (first) {
                                first = false;
                                continue;
                            }
                            var offset = inlay.getOffset();
                            // Only a real newline is deleted, so other text that now sits at that
                            // offset stays.
                            if ("\n".equals(editor.getDocument()
                                    .getText(new TextRange(offset, offset + 1)))) {
                                editor.getDocument().deleteString(offset, offset + 1);
                            }
                        }
                        lineBreaksInserted.clear();
                    }

                    // A failed dispose is printed and retried in a fresh queued write action.
                    for (var inlay : tempList) {
                        try {
                            inlay.dispose();
                        } catch (Exception e) {
                            e.printStackTrace();
                            runWriteCommandAction(inlay::dispose);
                        }
                    }
                }
                var strings = string.split("\n");
                var need = strings.length - 1;
                var builder = new StringBuilder();
                var offset = caretModel.getOffset();
                for (var i = 0; i < need; i++) {
                    builder.append('\n');
                    lineBreaksInserted.add(offset + i);
                }
                editor.getDocument().insertString(offset, builder.toString());
                editor.getInlayModel();
                for (int i = 0; i < strings.length; i++) {
                }
                insertComplete.complete(null);
            });
            return insertComplete;
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The list is copied and cleared on the calling thread, so hasInlay turns false at once, while
     * newline deletion and disposal wait for the queued write action. With nothing to remove, an
     * already-completed future is returned.
     */
    public CompletableFuture<Void> removeAsync() {
        if (editor != null && !list.isEmpty()) {
            var tempList = new ArrayList<>(list);
            list.clear();
            CompletableFuture<Void> removeComplete = new CompletableFuture<>();
            runWriteCommandAction(() -> {
                if (lineBreaksInserted.size() > 0) {
                    tempList.sort((a, b) -> {
                        return b.getOffset() - a.getOffset();
                    });
                    var first = true;
                    for (var inlay : tempList) {
                        if (first) {
                            first = false;
                            continue;
                        }
                        var offset = inlay.getOffset();
                        if ("\n".equals(editor.getDocument().getText(new TextRange(offset, offset + 1)))) {
                            editor.getDocument().deleteString(offset, offset + 1);
                        }
                    }
                    lineBreaksInserted.clear();
                }
                for (var inlay : tempList) {
                    try {
                        inlay.dispose();
                    } catch (Exception e) {
                        e.printStackTrace();
                        runWriteCommandAction(inlay::dispose);
                    }
                }
                removeComplete.complete(null);
            });
            return removeComplete;
        }
        return CompletableFuture.completedFuture(null);
    }

    public boolean hasInlay() {
        return !(editor == null || list.isEmpty());
    }

    /**
     * Removes every highlighter overlapping the range: it must end after start and begin at or
     * before end. Example: with start 10 and end 20, a highlighter over 5–11 or 20–30 is removed,
     * and one over 5–10 is kept.
     */
    public void removeHighlighters(int start, int end) {
        if (editor == null) {
            return;
        }
        var rangeHighlighters = editor.getMarkupModel().getAllHighlighters();
        for (var rangeHighlighter : rangeHighlighters) {
            if (rangeHighlighter.getEndOffset() > start && rangeHighlighter.getStartOffset() <= end) {
                editor.getMarkupModel().removeHighlighter(rangeHighlighter);
            }
        }
    }

    /**
     * When the task runs, a disposed project gets a plain application write action; otherwise the
     * action runs as a write command for the project. The task's future completes after the action
     * returns.
     */
    public void runWriteCommandAction(Runnable action) {

        writeCommandQueue.add(() -> {
            CompletableFuture<Void> insertComplete = new CompletableFuture<>();
            if (editor.getProject().isDisposed()) {
                ApplicationManager.getApplication().runWriteAction(action);
            } else {
                WriteCommandAction.runWriteCommandAction(editor.getProject(), action);
            }
            insertComplete.complete(null);
            return insertComplete;
        });
    }

    /**
     * runReadAction runs the lambda synchronously, so the field holds the new caret offset before
     * it is returned.
     */
    public int getCaretOffset() {
        ApplicationManager.getApplication().runReadAction((Runnable) () -> {
            offset = editor.getCaretModel().getOffset();
        });
        return offset;
    }

    public String getText() {
        return editor.getDocument().getText();
    }

    public String getText(int begin, int end) {
        return editor.getDocument().getText(new TextRange(begin, end));
    }

    /**
     * pos is a line number, not an offset; the text returned excludes the line separator.
     */
    public String getLine(int pos) {
        Document document = editor.getDocument();
        int startPos = document.getLineStartOffset(pos);
        int endPos = document.getLineEndOffset(pos);
        return document.getText(new TextRange(startPos, endPos));
    }

    public void moveCaretToOffset(int offset) {
        editor.getCaretModel().moveToOffset(offset);
    }

    public void insertString(int start, String s) {
        editor.getDocument().insertString(start, s);
    }

    public void deleteString(int start, int end) {
        editor.getDocument().deleteString(start, end);
    }

    public void addRangeHighlighter(int start, int end, int layer, TextAttributes textAttributes) {
        editor.getMarkupModel().addRangeHighlighter(start, end, layer, textAttributes, HighlighterTargetArea.EXACT_RANGE);
    }

    /**
     * Formats s by building a throwaway PsiFile in the language whose ID equals getLang() and
     * reformatting its whole length. s comes back unchanged when there is no project or no
     * language with that ID.
     */
    public String reformatText(@NotNull String s) {
        Project project = editor.getProject();
        if (project != null) {
            CodeStyleManager codeStyle = CodeStyleManager.getInstance(project);
            Language language = Language.findLanguageByID(getLang());
            if (language != null) {
                PsiFile psi = PsiFileFactory.getInstance(project).createFileFromText(language, s);
                codeStyle.reformatText(psi, 0, psi.getTextLength());
                return psi.getText();
            }
        }
        return s;
    }

    public LangOptions getLangOptions() {
        return LangOptions.getInstance(getLang(), this);
    }

    /**
     * Returns null when the editor has no project.
     */
    public CommonCodeStyleSettings getCodeStyleSettings() {
        Project project = editor.getProject();
        if (project != null) {
            return CodeStyleSettingsManager.getInstance(project).getCurrentSettings();
        }
        return null;
    }

    public void doSearch(String word) {
    }

    /**
     * True when str holds at least two newlines. Example: "a\nb\nc" finds the first newline at 1,
     * searches from 2 and finds 3, so it is true; "a\nb" is false. With no newline the search
     * restarts at 0 and fails.
     */
    private boolean hasTwoLines(String str) {
        int lastIndex = str.indexOf("\n") + 1;
        return str.indexOf("\n", lastIndex) >= 0;
    }

    /**
     * Takes the PSI leaf just before the caret and climbs its parents while the language options
     * accept each element. The result is true only if that climb reaches the file itself or runs
     * out of parents. The result is false when the first rejected element is below the file, or
     * when there is no live project, no PSI file or no element at that position.
     */
    public boolean isCoding() {
        Project project = editor.getProject();
        if (project != null && !project.isDisposed()) {
            PsiFile psi = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if (psi == null) return false;
            PsiElement e = psi.findElementAt(getCaretOffset() - 1);
            if (e == null) return false;
            while (getLangOptions() != null && getLangOptions().isPsiElement(e, psi)) {
                if (e == null) {
                    return false;
                }
                e = e.getParent();
            }
            return e == null || e == psi;
        }
        return false;
    }

    /**
     * Same check as the caret version, but at the element just before the given offset.
     */
    public boolean isCoding(int offset) {
        Project project = editor.getProject();
        if (project != null && !project.isDisposed()) {
            PsiFile psi = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if (psi == null) return false;
            PsiElement e = psi.findElementAt(offset - 1);
            if (e == null) return false;
            while (getLangOptions() != null && getLangOptions().isPsiElement(e, psi)) {
                if (e == null) {
                    return false;
                }
                e = e.getParent();
            }
            return e == null || e == psi;
        }
        return false;
    }
}
