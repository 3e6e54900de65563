/*
 * Builds the request parameter map for a local completion from the editor text around the caret.
 * It also records what was sent, so later requests can send only the changed part. parameters()
 * must run before updateParameters(), Conflict() and Success(), because it stores the editor,
 * project, fileid and masked text in fields that those methods reuse. The before-caret text is
 * narrowed for HTML script blocks and notebook cells, masked, then compared with the CodeStore
 * copy for fileid to get an offset and an MD5. The after-caret text is reversed and compared the
 * same way under fileid + ".later".
 */
package com.fenbelor.aixcoder.predict.local.js;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.CodeStore;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.core.DataMasking;
import com.fenbelor.aixcoder.core.InvalidPositionException;
import com.fenbelor.aixcoder.predict.IParameter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class JSLocalParameter implements IParameter {

    /**
     * These fields hold the state of the last parameters() call, which updateParameters(),
     * Conflict() and Success() read.
     */
    String project;
    String fileid;
    String laterFileId;
    String text;
    StringBuilder laterCodeReverse;
    CurrentEditorImpl currentEditor;

    /**
     * Finds the PSI leaf at the caret inside a read action. Any exception, for instance from a
     * null PSI file, is printed and null is returned.
     */
    private PsiElement getPsiElement(CurrentEditorImpl currentEditor) {
        return ApplicationManager.getApplication().runReadAction((Computable<PsiElement>) () -> {
            try {
                Editor editor = currentEditor.getEditor();
                PsiDocumentManager documentManager = PsiDocumentManager.getInstance(editor.getProject());
                PsiFile psiFile = documentManager.getPsiFile(editor.getDocument());
                PsiElement caretElement = psiFile.findElementAt(currentEditor.getCaretOffset());
                return caretElement;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        });
    }

    private String getLanguageID(PsiElement psiElement) {
        return ApplicationManager.getApplication().runReadAction(
                (Computable<String>) () -> psiElement.getLanguage().getID());
    }

    private PsiElement getParent(PsiElement psiElement) {
        return ApplicationManager.getApplication().runReadAction(
                (Computable<PsiElement>) () -> psiElement.getParent());
    }

    @Override
    public Map<String, String> parameters(CurrentEditorImpl currentEditor) {
        this.currentEditor = currentEditor;
        PsiElement psiElement = getPsiElement(currentEditor);
        // A caret inside an HTML-language element yields an empty map, which
        // JSLocalRequest.request answers with "" without sending anything.
        if (psiElement != null && "HTML".equals(getLanguageID(psiElement))) {
            return new HashMap<>(0);
        }
        Map<String, String> parameter = ApplicationConfig.getInstance().getRequestParameters();
        //beforeCursorText
        String beforeCursorText = currentEditor.getBeforeCursorText();
        String afterCursorText = currentEditor.getAfterCursorTextLine();
        String ext = parameter.get("ext");
        // For html files, walks up at most 20 parents while their language ID contains "script".
        // The before-cursor text then becomes the span from the start of that outermost element to
        // the caret. If the first parent is not script, the span starts at the caret leaf itself.
        if (currentEditor.getLang().equals("html") && psiElement != null) {
            // walk up to the outermost script element around the caret
            PsiElement temp = psiElement;
            int maxLength = 20;
            for (int i = 0; i < maxLength; i++) {
                PsiElement parent = getParent(temp);
                if (parent == null) {
                    break;
                }
                String name = getLanguageID(parent).toLowerCase(Locale.ROOT);
                if (!name.contains("script")) {
                    break;
                }
                temp = parent;
            }
            TextRange textRange = temp.getTextRange();
            beforeCursorText = currentEditor.getText().substring(textRange.getStartOffset(), currentEditor.getCaretOffset());
        }
        // Notebook text keeps only the lines of cells headed by exactly "#%%"; a header such as
        // "#%% md" stops collecting until the next plain header, and header lines are dropped.
        // Example: "#%%","a=1","#%% md","x","#%%","b" gives "a=1\nb" once the final newline is
        // cut.
        if (currentEditor.getLang().equals("ipynb")) {
            // keep only the lines of plain "#%%" cells
            StringBuilder sb = new StringBuilder();
            String[] lines = beforeCursorText.split("\n");
            boolean isOk = false;
            for (String line : lines) {
                if (line.trim().startsWith("#%%")) {
                    if (line.trim().equals("#%%")) {
                        isOk = true;
                    } else {
                        isOk = false;
                    }
                } else if (isOk) {
                    sb.append(line).append("\n");
                }
            }
            int lastNewline = sb.lastIndexOf("\n");
            beforeCursorText = lastNewline >= 0 ? sb.substring(0, lastNewline) : sb.toString();
        } else if (currentEditor.getLang().equals("html")) {
        }
        text = beforeCursorText;

        // If masking fails, text keeps the unmasked value assigned just above.
        try {
            text = DataMasking.mask(beforeCursorText, ext);
        } catch (InvalidPositionException e) {
            e.printStackTrace();
        }

        //fileid
        fileid = parameter.get("fileid");
        project = parameter.get("project");

        //offset
        int offset = CodeStore.getInstance().getDiffPosition(fileid, text);

        //md5
        String md5 = CodeStore.getInstance().getMD5(text);

        //set offset
        parameter.put("text", text.substring(offset));
        // Only the part of the masked text from offset onward is sent, while md5 covers the whole
        // masked text.
        parameter.put("offset", String.valueOf(offset));
        parameter.put("md5", md5);
        parameter.put("sort", "1");
        // remaining_text is only the rest of the caret's line, whereas laterCode below comes from
        // all the text after the caret.
        parameter.put("remaining_text", afterCursorText);

        //---------------------laterCode----------------------------

        //laterCodeFileId
        laterFileId = String.join(".", fileid, "later");

        //laterCode
        StringBuilder laterCode = new StringBuilder(currentEditor.getAfterCursorText());
        // reverse() works in place, so laterCode and laterCodeReverse are the same builder. After
        // reversal, the far end of the file comes first when compared against the copy stored
        // under laterFileId.
        laterCodeReverse = laterCode.reverse();

        //laterCodeOffset
        int laterOffset = CodeStore.getInstance().getDiffPosition(laterFileId, laterCodeReverse.toString());

        String laterMd5 = CodeStore.getInstance().getMD5(laterCodeReverse.toString());

        // Cuts the reversed text at laterOffset and reverses it back: with "abcXYZ" reversed to
        // "ZYXcba" and laterOffset 3, "cba" becomes "abc", the part next to the caret.
        laterCode = new StringBuilder(laterCodeReverse.substring(laterOffset)).reverse();

        try {
            // Encodes the text to UTF-8 and decodes it again; UTF-8 is a standard charset, so the
            // catch is not expected to run.
            parameter.put("laterCode", new String(laterCode.toString().getBytes("utf-8"), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        parameter.put("laterOffset", String.valueOf(laterOffset));
        parameter.put("laterMd5", laterMd5);

        return parameter;
    }

    @Override
    public Map<String, String> updateParameters() {
        // Rebuilds the map from the editor saved by the last parameters() call; JSLocalRequest
        // uses it for its retry after Conflict().
        return parameters(currentEditor);
    }

    @Override
    public void Conflict() {
        // Drops the CodeStore copy for this project and fileid, so the next offset is computed
        // without it.
        CodeStore.getInstance().invalidateFile(project, fileid);
    }

    @Override
    public void Success() {
        // Saves only the masked before-caret text; nothing under laterFileId is saved here.
        CodeStore.getInstance().saveLastSent(project, fileid, text);
    }
}
