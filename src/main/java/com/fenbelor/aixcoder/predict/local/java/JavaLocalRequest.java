/*
 * Posts the parameters to the local /predict endpoint and returns the reply text, turning
 * conflicts into at most one retry.
 */
package com.fenbelor.aixcoder.predict.local.java;

import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.module.download.models.ModelsDownload;
import com.fenbelor.aixcoder.module.impl.RequestModule;
import com.fenbelor.aixcoder.predict.IParameter;
import com.fenbelor.aixcoder.predict.IRequest;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class JavaLocalRequest implements IRequest {
    @Override
    public String request(Map<String, String> parameters, String ext, boolean allowRetry, IParameter parameter) {
        String requestText = null;
        try {
            RequestModule request = new RequestModule();
            requestText = request.post_local(parameters, "/predict", ext, ModuleConfig.getDefaultLocalEndpoint(), true);
            // The local error counter is reset only after a post that did not throw.
            AutoHint_local.localError = 0;
        } catch (Exception e) {
            String message = e.getMessage();
            // A "Conflict" error becomes that reply text so the retry branch below can see it. Any
            // other error goes to localRequestError and leaves requestText null.
            if (message != null && message.contains("Conflict")) {
                //重试
                requestText = "Conflict";
            } else {
                localRequestError(e);
            }
        }
        // A brace-wrapped reply that ModelsDownload recognizes starts a model download and returns
        // "". Neither Success nor Conflict is called in that case.
        if (StringUtils.isNotBlank(requestText) && requestText.startsWith("{") && requestText.endsWith("}") && ModelsDownload.getInstance().isDownload(requestText)) {
            //下载模型
            EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
            ModelsDownload.getInstance().downloadModels(requestText, editorHelper.getEditor().getProject());
            return "";
        }
        if (requestText != null) {
            // On the retry allowRetry is false, so a second conflict is not retried. It goes on to
            // Success and is returned as is.
            if (("Conflict".equals(requestText) || "err:Conflict".equals(requestText)) && allowRetry) {
                parameter.Conflict();
                return request(parameter.updateParameters(), ext, false,parameter);
            }
            // Any non-null reply that reaches here is recorded as sent; a null reply skips both
            // callbacks.
            parameter.Success();
        }
        return requestText;
    }
}
