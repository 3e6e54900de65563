/*
 * Posts editor data to the endpoint that ApplicationConfig returns for an extension, and returns
 * the response body. Each method first installs a connection factory that is static on
 * HttpRequest. Afterwards, one-argument connections from any HttpRequest in the process open
 * through HttpConfigurable's proxy settings, and proxy-taking ones open directly with the given
 * proxy. get sends form data to /predict with one-second timeouts. The map-based file adds the
 * configured lang and posts with three-second timeouts. The array-based file streams the file list
 * as compressed JSON. Exceptions are printed and end in a null result.
 */
package com.fenbelor.aixcoder.core;

import com.google.gson.Gson;
import com.intellij.util.net.HttpConfigurable;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.io.IOUtils;

public class ForecastServiceImpl implements ForecastService {

    /**
     * Returns the body text, or null if anything throws. The connection is disconnected in the
     * finally block even after a failure.
     */
    public String get(Map<String, String> mapData, String ext) {
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            public HttpURLConnection create(URL url) throws IOException {
                return HttpConfigurable.getInstance().openHttpConnection(url.toString());
            }

            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                return (HttpURLConnection) url.openConnection(proxy);
            }
        });
        String data = null;
        HttpRequest httpRequest = null;
        try {
            httpRequest = HttpRequest
                    .post(ApplicationConfig.getInstance().getEndpoint(ext) + "/predict")
                    .connectTimeout(1000)
                    .readTimeout(1000)
                    .useCaches(false)
                    .form(mapData);
            data = httpRequest.body();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpRequest != null) {
                httpRequest.disconnect();
            }
        }

        return data;
    }

    /**
     * Puts the configured lang into the caller's map, so the caller sees that entry afterwards;
     * the URL is the endpoint string with "file" appended.
     */
    public String file(Map<String, String> mapData, String ext) {
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            public HttpURLConnection create(URL url) throws IOException {
                return HttpConfigurable.getInstance().openHttpConnection(url.toString());
            }

            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                return (HttpURLConnection) url.openConnection(proxy);
            }
        });
        String data = null;
        HttpRequest httpRequest = null;
        try {
            String lang = ApplicationConfig.getInstance().getLang();
            mapData.put("lang", lang);
            String s = ApplicationConfig.getInstance().getEndpoint(ext) + "file";
            httpRequest = HttpRequest
                    .post(s)
                    .connectTimeout(3000)
                    .readTimeout(3000)
                    .useCaches(false)
                    .form(mapData);
            data = httpRequest.body();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpRequest != null) {
                httpRequest.disconnect();
            }
        }

        return data;
    }

    /**
     * model both selects the endpoint and is sent as the ext parameter. The response is read as
     * UTF-8 and printed, and null is returned whether or not the request succeeds.
     */
    public String file(String project, String uuid, String[] files, String model) {
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            public HttpURLConnection create(URL url) throws IOException {
                return HttpConfigurable.getInstance().openHttpConnection(url.toString());
            }

            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                return (HttpURLConnection) url.openConnection(proxy);
            }
        });

        try {
            String lang = ApplicationConfig.getInstance().getLang();
            HttpRequest re = HttpRequest.post(ApplicationConfig.getInstance().getEndpoint(model) + "zipfile2?uuid=" + uuid + "&project=" + project + "&ext=" + model + "&lang=" + lang);
            HttpURLConnection con = re.getConnection();

            con.setRequestMethod("POST");


            // 发送要POST的数据
            con.setDoOutput(true);
            // Timeouts are set before getOutputStream, which is the call that opens the
            // connection.
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            DeflaterOutputStream zipOut = new DeflaterOutputStream(wr);
            String str = new Gson().toJson(files);
            zipOut.write(str.getBytes("UTF-8"));
            // Closing the deflater writes the remaining compressed data in zlib format and closes
            // the wrapped stream as well.
            zipOut.close();
            wr.flush();
            wr.close();
            // 发送并接收返回的信息
            InputStream inputStream = con.getInputStream();
            String msg = IOUtils.toString(inputStream, "UTF-8");
            System.out.println(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
