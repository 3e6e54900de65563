/*
 * Posts prediction parameters to the default local endpoint. The reply is sorted into a
 * model-download trigger, a conflict to retry, or a result whose sent text gets saved.
 */
package com.fenbelor.aixcoder.predict.local.python;

import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.module.download.models.ModelsDownload;
import com.fenbelor.aixcoder.module.impl.RequestModule;
import com.fenbelor.aixcoder.predict.IParameter;
import com.fenbelor.aixcoder.predict.IRequest;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PythonLocalRequest implements IRequest {
    @Override
    public String request(Map<String, String> parameters, String ext, boolean allowRetry, IParameter parameter){
        String requestText = null;
        try {
            requestText = new RequestModule().post_local(parameters, "/predict", ext, ModuleConfig.getDefaultLocalEndpoint(), true);
            AutoHint_local.localError = 0; // 状态恢复
        } catch (IOException e) {
            String message = e.getMessage();
            // An IOException that mentions Conflict is handled like a Conflict reply. Other
            // failures go to localRequestError and leave requestText null, so neither Success nor
            // Conflict runs.
            if (message != null && message.contains("Conflict")) {
                requestText = "Conflict";
            } else {
                localRequestError(e);
            }
        }
        // A JSON-object reply that ModelsDownload recognises starts a download for the editor's
        // project and returns an empty string.
        if (StringUtils.isNotBlank(requestText) && requestText.startsWith("{") && requestText.endsWith("}") && ModelsDownload.getInstance().isDownload(requestText)) {
            EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
            ModelsDownload.getInstance().downloadModels(requestText, editorHelper.getEditor().getProject());
            return "";
        } else {
            if (requestText != null) {
                // A conflict drops both cached texts, rebuilds the parameters and retries once
                // with allowRetry false. A second conflict then reaches Success and is returned
                // unchanged.
                if ( ( "Conflict".equals(requestText) || "err:Conflict".equals(requestText) ) && allowRetry) {
                    parameter.Conflict();
                    return request(parameter.updateParameters(), ext, false, parameter);
                }
                parameter.Success();
            }
        }
        return requestText;
    }
}
