/*
 * Yields an HttpURLConnection for a URL string, possibly throwing IOException.
 */
package com.fenbelor.aixcoder.lib;

import java.io.IOException;
import java.net.HttpURLConnection;

interface ConnectionFactory {
    HttpURLConnection getConnection(String url) throws IOException;
}
