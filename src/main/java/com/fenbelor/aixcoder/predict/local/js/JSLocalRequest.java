/*
 * Posts the parameter map to the default local endpoint's "/predict" path and returns the raw
 * reply. An empty map returns "" without posting. A JSON-object reply that ModelsDownload flags
 * starts a model download for the current project and returns "". A "Conflict" reply, or an
 * IOException message containing it, with allowRetry set, drops the stored copy and retries once
 * with rebuilt parameters.
 */
package com.fenbelor.aixcoder.predict.local.js;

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

public class JSLocalRequest implements IRequest {

    @Override
    public String request(Map<String, String> parameters, String ext, boolean allowRetry, IParameter parameter) {
        if (parameters.isEmpty()) {
            return "";
        }
        String result = null;
        try {
            result = new RequestModule().post_local(parameters, "/predict", ext, ModuleConfig.getDefaultLocalEndpoint(), true);
            // A successful post resets the shared local error counter to 0.
            AutoHint_local.localError = 0;
        } catch (IOException e) {
            String message = e.getMessage();
            if (message != null && message.contains("Conflict")) {
                result = "Conflict";
            } else {
                // Other IO failures leave result null, so neither Conflict() nor Success() runs
                // and null is returned.
                localRequestError(e);
            }
        }
        if (StringUtils.isNotBlank(result) && result.startsWith("{") && result.endsWith("}")) {
            if (ModelsDownload.getInstance().isDownload(result)) {
                EditorHelper currentEditor = ApplicationConfig.getInstance().getEditorHelper();
                ModelsDownload.getInstance().downloadModels(result, currentEditor.getEditor().getProject());
                return "";
            }
        }
        if (result != null) {
            if (("Conflict".equals(result) || "err:Conflict".equals(result)) && allowRetry) {
                parameter.Conflict();
                // Passing false for allowRetry limits the chain to one retry.
                return request(parameter.updateParameters(), ext, false, parameter);
            }
            // Any non-null result reaching this point records the sent text through Success().
            parameter.Success();
        }
        return result;
    }
}
