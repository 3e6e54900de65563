/*
 * Builds the request parameter map for a local prediction from the editor text on both sides of
 * the caret. Text before the caret is masked, then compared by CodeStore under the file id; only
 * the part from the returned offset onward is sent. Text after the caret is reversed and compared
 * under a separate "<fileid>.later" id, so its offset counts from the end of that text. parameters
 * must run first because Conflict and Success read the ids and texts it stores. Success records
 * those texts as last sent, and Conflict invalidates both ids.
 */
package com.fenbelor.aixcoder.predict.local.java;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.CodeStore;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.core.DataMasking;
import com.fenbelor.aixcoder.core.InvalidPositionException;
import com.fenbelor.aixcoder.module.common.bus.AnalysisBus;
import com.fenbelor.aixcoder.module.common.bus.BusFindAnyLastPackage;
import com.fenbelor.aixcoder.module.common.bus.BusScope;
import com.fenbelor.aixcoder.predict.IParameter;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class JavaLocalParameter implements IParameter {

    /**
     * These fields are set by parameters and read later by Success, Conflict and updateParameters.
     */
    String project;
    String fileid;
    String text;
    CurrentEditorImpl currentEditor;
    String laterFileId;
    StringBuilder laterCodeReverse;

    @Override
    public Map<String, String> parameters(CurrentEditorImpl currentEditor) {
        this.currentEditor = currentEditor;
        // The entries below are put straight into the map returned by getRequestParameters.
        Map<String, String> parameters = ApplicationConfig.getInstance().getRequestParameters();
        String beforeCursor = currentEditor.getBeforeCursorText();
        String afterCursorLine = currentEditor.getAfterCursorTextLine();
        String ext = parameters.get("ext");
        text = beforeCursor;//光标前的文本
        // If masking throws, text keeps the unmasked before-caret text.
        try {
            text = DataMasking.mask(beforeCursor, ext);
        } catch (InvalidPositionException e) {
            e.printStackTrace();
        }
        fileid = parameters.get("fileid");
        project = parameters.get("project");
        // If the diff position is 120, only text from index 120 is sent with offset "120". The md5
        // is taken over the whole masked text, not the sent slice.
        int offset = CodeStore.getInstance().getDiffPosition(fileid, text);
        String md5 = CodeStore.getInstance().getMD5(text);

        parameters.put("text", text.substring(offset));
        parameters.put("offset", String.valueOf(offset));
        parameters.put("md5", md5);
        parameters.put("sort", "1");
        parameters.put("remaining_text", afterCursorLine);

        //later code
        laterFileId = String.join(".", fileid, "later");
        StringBuilder laterCode = new StringBuilder(currentEditor.getAfterCursorText());
        // reverse() works in place, so laterCode and laterCodeReverse are now the same reversed
        // builder.
        laterCodeReverse = laterCode.reverse();
        int laterOffset = CodeStore.getInstance().getDiffPosition(laterFileId, laterCodeReverse.toString());
        String laterMd5 = CodeStore.getInstance().getMD5(laterCodeReverse.toString());
        // Cuts the reversed text, then reverses it back, dropping the last laterOffset characters.
        // For "abc;" with laterOffset 1, the reversed text ";cba" becomes "cba" and is sent as
        // "abc".
        laterCode = new StringBuilder(laterCodeReverse.substring(laterOffset)).reverse();
        try {
            // Encodes to UTF-8 bytes and decodes them back before storing the after-caret text.
            parameters.put("laterCode", new String(laterCode.toString().getBytes("utf-8"), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        parameters.put("laterOffset", String.valueOf(laterOffset));
        parameters.put("laterMd5", laterMd5);
        addStaticParameter(parameters);
        return parameters;
    }

    public void addStaticParameter(Map<String, String> parameters) {
        // Static-analysis fields are added only while AnalysisBus is enabled. Each bus event is
        // posted first and then read from the same object for its result.
        if (AnalysisBus.getInstance().isEnable()) {
            //插入点上下文信息
            parameters.put("useStaticFiltering", "true");
            //当前上下文所在的类名/接口名/方法名
            BusScope busScope = new BusScope(currentEditor);
            AnalysisBus.getInstance().getBus().post(busScope);
            parameters.put("scope", busScope.getScope());
            //当前选中的补全项所对应的最后一个package信息
            LookupEx activeLookup = LookupManager.getActiveLookup(currentEditor.getEditor());
            // tempAddImport is set only when a completion popup is open in this editor.
            if (activeLookup != null) {
                LookupElement currentItem = activeLookup.getCurrentItem();
                BusFindAnyLastPackage busFindAnyLastPackage = new BusFindAnyLastPackage(currentItem);
                AnalysisBus.getInstance().getBus().post(busFindAnyLastPackage);
                parameters.put("tempAddImport", busFindAnyLastPackage.getQualifiedName());
            }
        }
    }


    @Override
    public Map<String, String> updateParameters() {
        // Rebuilds every parameter against the editor stored by the last parameters call. After a
        // Conflict has invalidated the stored copies, the diffs are computed afresh.
        return parameters(currentEditor);
    }

    @Override
    public void Conflict() {
        CodeStore.getInstance().invalidateFile(project, fileid);
        CodeStore.getInstance().invalidateFile(project, laterFileId);
    }


    @Override
    public void Success() {
        // Saves the full masked text and the full reversed after-caret text, not the sent slices,
        // as the baseline for the next diff.
        CodeStore.getInstance().saveLastSent(project, fileid, text);
        CodeStore.getInstance().saveLastSent(project, laterFileId, laterCodeReverse.toString());
    }


}
