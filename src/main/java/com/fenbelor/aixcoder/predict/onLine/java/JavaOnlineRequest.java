/*
 * Posts prediction requests to the /predict path of a server chosen once per instance. In
 * enterprise mode the server is the enterprise configuration's endpoint value, and otherwise it is
 * the server.url application property. The outcome is reported back to the IParameter as a
 * conflict or a success.
 */
package com.fenbelor.aixcoder.predict.onLine.java;

import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.module.impl.RequestModule;
import com.fenbelor.aixcoder.predict.IParameter;
import com.fenbelor.aixcoder.predict.IRequest;

import java.io.IOException;
import java.util.Map;

public class JavaOnlineRequest implements IRequest {
    public final String serverUrl = AixAppServiceConfig.getInstance().isEnterprise() ? AixConfig.getInstance().getValue("endpoint") : AixApplication.getProperty("server.url");

    @Override
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * @param allowRetry on a conflict, retry once with updated parameters
     */
    @Override
    public String request(Map<String, String> parameters, String ext, boolean allowRetry, IParameter parameter) {
        String requestText = null;
        try {
            requestText = new RequestModule().post_local(parameters, "/predict", ext, serverUrl, false);
        } catch (IOException e) {
            String message = e.getMessage();
            // A conflict reported in the exception message becomes the same "Conflict" marker a
            // reply body can carry, so both cases reach the retry below.
            if (message != null && message.contains("Conflict")) {
                requestText = "Conflict";
            } else {
                e.printStackTrace();
            }
        }
        if (requestText != null) {
            if (("Conflict".equals(requestText) || "err:Conflict".equals(requestText)) && allowRetry) {
                // Conflict runs before updateParameters so the parameters are rebuilt after the
                // file's stored state is invalidated; passing false limits the retry to one.
                parameter.Conflict();
                return request(parameter.updateParameters(), ext, false, parameter);
            }
            // Success runs for any non-null reply, while a null result from another IOException
            // skips it.
            parameter.Success();
        }

        return requestText;
    }
}
