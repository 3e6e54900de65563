/*
 * Stores usage records as comma-separated JSON objects in one local file per enum constant and
 * uploads them in batches to an API path on a configured server. write() appends a record with a
 * trailing comma on a pooled thread, and sendAll() runs send() for each constant on the caller's
 * thread. send() holds a file lock across the whole cycle: size check, reading, splitting off a
 * batch, the blocking HTTP POST, and writing the unsent rest back after a success code. If an
 * upload fails and the payload is not valid JSON, the file is deleted.
 */
package com.fenbelor.aixcoder.module.stat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intellij.openapi.application.ApplicationManager;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.util.AixFileUtils;
import com.fenbelor.aixcoder.util.AixJson;
import com.fenbelor.aixcoder.util.AixStringUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public enum Statistician {
    /**
     * Each constant pairs a file name under pathPrefix, a name shown in console messages, and an
     * API path that replaces the path of the base URL when uploading.
     */
    REQUEST_DURATION("requestDuration.txt", "请求延时", "/api/v2/timeDelay"),
    ADOPTION_REMOTE_PREDICTION("adoptionRemotePredication.txt", "确认时远程预测", "/api/requestStatus", true);

    private final String filename;
    private final String name;
    private final String pathPrefix;
    private final int maxMegaBytes;
    private final String api;
    private final int connectionTimeout;
    private final int socketTimeout;
    private final boolean enabled;

    /**
     * Constants built with three arguments are enabled.
     */
    Statistician(String filename, String name, String api){
        this(filename, name, api, true);
    }

    Statistician(String filename, String name, String api, boolean enabled) {
        this.filename = filename;
        this.name = name;
        this.api = api;

        // Every constant gets the same limits: send() empties a file of 20 MB or more, and the
        // HTTP timeouts are in milliseconds (30 s connect, 60 s socket).
        this.maxMegaBytes = 20;
        this.connectionTimeout = 30000;
        this.socketTimeout = 60000;

        // This runs while the enum class initializes, so the event bus and config state must be
        // reachable then; the directory is fixed from that point on and never reread.
        String path = AixEventBus.getInstance().getPath(ConfigState.getInstance().enabled);
        this.pathPrefix = path + "/";
        this.enabled = enabled;
    }

    /**
     * Returns without writing when the constant or the event bus is disabled, so those records are
     * dropped rather than queued.
     */
    private void write(String json) {
        if (!enabled || !AixEventBus.getInstance().isEnable())
            return;
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // Mode "rw" creates the file if it does not exist.
            try (RandomAccessFile file = new RandomAccessFile(this.pathPrefix + this.filename, "rw");
                 FileChannel channel = file.getChannel();
            ){
                ConsoleWindow.consoleLog(ConsoleWindow.LogLevel.INFO,"写入" + name + "：" , json);
                // The comma after every record makes the file a list with a trailing separator,
                // which send() strips before wrapping the batch in brackets.
                AixFileUtils.appendWithLock(channel, json +",");
            } catch (IOException e){
                // On an I/O failure the stack trace is printed and this record is lost; the caller
                // is never told.
                e.printStackTrace();
            }
        });
    }

    public void write(ObjectNode node) {
        write(node.toString());
    }

    public void write(JSONObject jsonobject) {
        write(jsonobject.toString());
    }

    /**
     * Uploads run one after another on the calling thread, so this blocks for the network round
     * trips.
     */
    public static void sendAll(){
        for (Statistician value : Statistician.values()){
            value.send();
        }
    }

    private void send(){
        if (!enabled){
            return;
        }
        ConsoleWindow.info("开始上传 "+ name);
        Path msPath = Paths.get(pathPrefix, filename);
        // A missing or unreadable file means nothing has been recorded yet, so there is nothing to
        // upload.
        if (!Files.isReadable(msPath)) {
            return;
        }
        // Both are declared outside the try so the catch block can check the payload; restContent
        // stays empty when the whole file fits in one batch, so a successful upload clears the
        // file.
        String restContent = "";
        String requestJsonString = "";
        try (RandomAccessFile raf = new RandomAccessFile(msPath.toFile(), "rw");
             FileChannel channel = raf.getChannel()){
            // The exclusive lock is held until the end of the block, including the HTTP call, so
            // the size check, the read and the write-back see one consistent file.
            try (FileLock ignored = channel.lock()) {

                // Integer division drops partial megabytes. 20,971,519 bytes gives 19 and the file
                // is kept; 20,971,520 bytes gives 20 and the file is emptied without uploading.
                if (channel.size() / 1024 / 1024 >= maxMegaBytes) {
                    channel.truncate(0);

                    ConsoleWindow.info( name + " 文件过大，已删除");
                    return;
                }
                if (channel.size() == 0) {
                    ConsoleWindow.info( name + " 文件为空，不上传");
                    return;
                }
                String allContent = AixFileUtils.read(channel);
                String content;
                int uploadSize= 1000;
                // The batch ends at the position nIndexOf returns for "}," with a count of 1000;
                // adding 2 keeps the closing brace and comma in the batch. For "{a},{b}," split
                // after "{a}," the batch is "{a}," and restContent is "{b},".
                int uploadEnding = AixStringUtils.nIndexOf(allContent, "},", uploadSize);
                if (uploadEnding != -1){
                    uploadEnding += 2;
                    content = allContent.substring(0, uploadEnding);
                    restContent = allContent.substring(uploadEnding);
                } else {
                    content = allContent;
                }
                // Strips the separator left by write(), so "{a},{b}," becomes the request body
                // "[{a},{b}]".
                if (content.endsWith(",")){
                    content= content.substring(0, content.length() - 1);
                }
                requestJsonString = "[" + content + "]";

                ConsoleWindow.consoleLog(ConsoleWindow.LogLevel.INFO,"发送"+ name + "：" + requestJsonString);
                StringEntity entity = new StringEntity(requestJsonString, ContentType.APPLICATION_JSON);

                // A "statUrl" fine-tune entry overrides the configured "endpoint" value.
                String statUrl = AixConfig.getInstance().getValue("endpoint");
                if(CommonUtil.getFineTunes().containsKey("statUrl")){
                    statUrl = CommonUtil.getFineTunes().get("statUrl");
                }

                // setPath replaces any path on the base URL, so only the scheme, host and port of
                // statUrl are used.
                String endpoint = new URIBuilder(statUrl).setPath(this.api).toString();

                String response = Request.Post(endpoint).body(entity)
                        .connectTimeout(connectionTimeout)
                        .socketTimeout(socketTimeout)
                        .execute().returnContent().asString(StandardCharsets.UTF_8);

                JSONObject responseBody = JSON.parseObject(response);
                ConsoleWindow.consoleLog(ConsoleWindow.LogLevel.INFO,"发送" + name + "结果：" + responseBody);
                String code = responseBody.getString("code");
                // Any code other than "200" or "0" leaves the file untouched, so the same batch is
                // tried again on the next send.
                if (!"200".equals(code) && !"0".equals(code)){
                    return;
                }

                // The remainder is written back only after a success code, and while the lock is
                // still held.
                AixFileUtils.write(channel, restContent);
            }
        } catch (Exception e){
            // If the payload still parses as JSON, the failure is treated as a network or server
            // error: it is logged and the file is kept for a retry.
            try {
                AixJson.fromTree(requestJsonString);
                ConsoleWindow.error(e,"无法上传" + name );
            } catch (Exception e1){
                try {
                    // A payload that will not parse means the file content is corrupt, so the
                    // whole file is deleted together with all unsent records.
                    Files.delete(msPath);
                    ConsoleWindow.error(e,"因格式错乱，删除" + name + ":\n" + requestJsonString +"\n");
                } catch (IOException ex) {
                    // This exception leaves sendAll's loop, so constants later in the enum are not
                    // uploaded in that call.
                    throw new RuntimeException(ex);
                }
            }

        }
    }
}
