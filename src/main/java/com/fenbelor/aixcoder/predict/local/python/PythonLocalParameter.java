/*
 * Builds the request map for a local Python prediction. The masked text before the caret is sent
 * only from where it differs from the copy CodeStore holds for this file. The text after the caret
 * gets the same treatment, reversed, under a ".later" file id. The fields keep what the last
 * parameters call sent, so Success can save it and Conflict can drop both cached copies.
 * parameters must therefore run before either of them.
 */
package com.fenbelor.aixcoder.predict.local.python;

import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.CodeStore;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.core.DataMasking;
import com.fenbelor.aixcoder.core.InvalidPositionException;
import com.fenbelor.aixcoder.predict.IParameter;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class PythonLocalParameter implements IParameter {
    String project;
    String fileid;
    String laterFileId;
    String text;
    StringBuilder laterCodeReverse;
    CurrentEditorImpl currentEditor;
    @Override
    public Map<String, String> parameters(CurrentEditorImpl currentEditor) {
        this.currentEditor = currentEditor;
        String beforeCursor = currentEditor.getBeforeCursorText();
        String afterCursorLine = currentEditor.getAfterCursorTextLine();

        Map<String, String> parameters = ApplicationConfig.getInstance().getRequestParameters();
        String ext = parameters.get("ext");
        // For notebooks, only lines from cells opened by a bare "#%%" are kept. A marker with text
        // after it, such as "#%% md", stops collection until the next bare marker.
        if(currentEditor.getLang().equals("ipynb")){
            StringBuilder sb = new StringBuilder();
            String[] lines = beforeCursor.split("\n");
            boolean isStart = false;
            for(String line: lines){
                if(line.trim().startsWith("#%%")){
                    if(line.trim().equals("#%%")){
                        isStart = true;
                    }else {
                        isStart = false;
                    }
                }else {
                    if(isStart){
                        sb.append(line).append("\n");
                    }
                }
            }
            int lastNewline = sb.lastIndexOf("\n");
            // Each kept line ends with a newline, so cutting at the last one drops only the
            // trailing newline: "x=1\ny\n" becomes "x=1\ny".
            beforeCursor = lastNewline >= 0 ? sb.substring(0, lastNewline) : sb.toString();
        }
        text = beforeCursor;
        // If masking throws, the unmasked text is sent and later saved as is.
        try {
            text = DataMasking.mask(beforeCursor, ext);
        } catch (InvalidPositionException e) {
            e.printStackTrace();
        }
        fileid = parameters.get("fileid");
        project = parameters.get("project");
        int offset = CodeStore.getInstance().getDiffPosition(this.fileid, text);
        String md5 = CodeStore.getInstance().getMD5(text);
        // Only the part after the diff offset is sent, together with the offset and the MD5 of the
        // whole masked text.
        parameters.put("text", text.substring(offset));
        parameters.put("offset", String.valueOf(offset));
        parameters.put("md5", md5);
        parameters.put("sort", "1");
        parameters.put("remaining_text", afterCursorLine);

        laterFileId = String.join(".", fileid, "later");
        StringBuilder laterCode = new StringBuilder(currentEditor.getAfterCursorText());

        // Reversing puts the end of the file first, so the later-code offset counts from the file
        // end. The remainder is reversed back before it is sent.
        this.laterCodeReverse = laterCode.reverse();
        int laterOffset = CodeStore.getInstance().getDiffPosition(laterFileId, laterCodeReverse.toString());
        String laterMd5 = CodeStore.getInstance().getMD5(laterCodeReverse.toString());
        laterCode = new StringBuilder(laterCodeReverse.substring(laterOffset)).reverse();

        try {
            parameters.put("laterCode", new String(laterCode.toString().getBytes("utf-8"), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        parameters.put("laterOffset", String.valueOf(laterOffset));
        parameters.put("laterMd5", laterMd5);

        return parameters;
    }

    @Override
    public Map<String, String> updateParameters() {
        return parameters(currentEditor);
    }

    @Override
    public void Conflict() {
        CodeStore.getInstance().invalidateFile(project, fileid);
        CodeStore.getInstance().invalidateFile(project, laterFileId);
    }

    @Override
    public void Success() {
        CodeStore.getInstance().saveLastSent(project, fileid, text);
        CodeStore.getInstance().saveLastSent(project, laterFileId, laterCodeReverse.toString());
    }
}
