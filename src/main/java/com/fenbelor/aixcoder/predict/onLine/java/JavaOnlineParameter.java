/*
 * Builds the request map for one online prediction from the editor's current state. Only the part
 * of the masked before-cursor text that differs from what CodeStore holds for the file is sent.
 * parameters fills the fields that updateParameters, Conflict and Success later read, so it must
 * run first on the same instance.
 */
package com.fenbelor.aixcoder.predict.onLine.java;

import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.CodeStore;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.core.DataMasking;
import com.fenbelor.aixcoder.core.InvalidPositionException;
import com.fenbelor.aixcoder.predict.IParameter;

import java.util.Map;

public class JavaOnlineParameter implements IParameter {
    String project;
    String fileid;
    String laterFileId;
    String text;//获取到的光标前的text
    StringBuilder laterCodeReverse;
    CurrentEditorImpl currentEditor;

    @Override
    public Map<String, String> parameters(CurrentEditorImpl currentEditor) {
        this.currentEditor = currentEditor;
        Map<String, String> parameters = ApplicationConfig.getInstance().getRequestParameters();//获取基本参数
        String beforeCursor = currentEditor.getBeforeCursorText();
        String afterCursorLine = currentEditor.getAfterCursorTextLine();
        String ext = parameters.get("ext");

        // Falls back to an empty text when masking throws, so a request is still produced.
        text = "";
        try {
            text = DataMasking.mask(beforeCursor, ext);
        } catch (InvalidPositionException e) {
            e.printStackTrace();
        }

        fileid = parameters.get("fileid");
        project = parameters.get("project");
        // getDiffPosition gives how many leading characters are treated as already known; with
        // offset 120 only text from index 120 is sent, while md5 is computed over the full masked
        // text.
        int offset = CodeStore.getInstance().getDiffPosition(fileid, text);
        String md5 = CodeStore.getInstance().getMD5(text);
        parameters.put("text", text.substring(offset));
        parameters.put("offset", String.valueOf(offset));
        parameters.put("md5", md5);
        parameters.put("sort", "1");
        // remaining_text is the rest of the cursor line taken as is, without the masking applied
        // to text.
        parameters.put("remaining_text", afterCursorLine);
        return parameters;
    }

    @Override
    public Map<String, String> updateParameters() {
        return parameters(currentEditor);
    }

    @Override
    public void Conflict() {
        CodeStore.getInstance().invalidateFile(project, fileid);
    }

    @Override
    public void Success() {
        CodeStore.getInstance().saveLastSent(project, fileid, text);
    }
}
