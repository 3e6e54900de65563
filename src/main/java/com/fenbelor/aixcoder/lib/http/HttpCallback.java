/*
 * Turns an Apache async HTTP callback into two overridable hooks. A completed response body is
 * read as UTF-8 text and passed to success, while read failures and request failures both go to
 * error. Cancellation is ignored.
 */
package com.fenbelor.aixcoder.lib.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.util.EntityUtils;

public class HttpCallback implements FutureCallback<HttpResponse> {
    @Override
    public void completed(final HttpResponse httpResponse) {
        String data = "";
        try {
            // A failure while reading the entity reaches error, and success is then not called for
            // this response.
            data = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            success(data);
        } catch (IOException e) {
            error(e);
        }

    }

    public void success(String data) {

    }

    @Override
    public void failed(final Exception e) {
        error(e);
    }

    public void error(Exception e) {

    }

    @Override
    public void cancelled() {

    }
}
