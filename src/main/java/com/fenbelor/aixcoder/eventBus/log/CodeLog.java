/*
 * Records editor events as JSON lines in a logfile.txt, keeps in-memory text snapshots per file
 * for change detection, and uploads the log to the configured endpoint. The logFile overloads
 * build one JSON object per event and append it on a pooled thread, so callers never wait on disk.
 * send asks the server through isSend whether upload is allowed, posts the whole file, deletes it
 * on a 200 reply, and also deletes it once it grows too large.
 */
package com.fenbelor.aixcoder.eventBus.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;

/**
 * 日志收集
 */
public class CodeLog {

    /**
     * Eagerly created shared instance; fileContext lives on it, so snapshot calls must go through
     * this same instance to see each other's data.
     */
    static final CodeLog codeLog = new CodeLog();

    public static CodeLog getInstance(){
        return codeLog;
    }

    private final Logger logger = Logger.getInstance(CodeLog.class);

    /**
     * Maps a file name to the last text passed to logSourceFile; a later put for the same name
     * replaces the earlier snapshot.
     */
    final JSONObject fileContext = new JSONObject();

    /**
     * Skips logging when the event bus is disabled or the property logfile.disabled is exactly
     * "true". The directory is created if missing and the file is created on first write, one
     * entry per line. Any failure is printed and dropped, so the caller never learns whether the
     * line was written.
     */
    public void logFile(long time , CodeType type ,String context , String fileName , int offset , String current ,boolean predict){
        if (AixEventBus.getInstance().isEnable() == false || "true".equals(AixApplication.getProperty("logfile.disabled"))) {
            return;
        }

        ApplicationManager.getApplication().executeOnPooledThread(()->{
            try {
                JSONObject json = new JSONObject();
                json.put("time" , time);
                json.put("type" , type);
                json.put("context" , context);
                json.put("filename" , fileName);
                json.put("offset" , offset);
                json.put("current" , current);
                json.put("predict" , predict);

                // The directory depends on ConfigState.enabled when the pooled task runs, not when
                // logFile was called.
                Path dirPath = Paths.get(AixEventBus.getInstance().getPath(ConfigState.getInstance().enabled));
                if ( Files.exists(dirPath) == false ){
                    Files.createDirectories(dirPath);
                }

                if ( Files.exists(dirPath) ){
                    Path path = Paths.get(dirPath.toString() ,"logfile.txt");
                    Files.write(path, (json.toJSONString() + "\n").getBytes("UTF-8"),
                            StandardOpenOption.APPEND, StandardOpenOption.CREATE);
                }
            }catch (Exception exception){
                exception.printStackTrace();
            }
        });

    }

    /**
     * Like the overload without a point, plus offset_x and offset_y, with a null point logged as
     * -1, -1. It checks only the event bus flag, not logfile.disabled, and does not create the
     * directory, so a missing directory makes the write throw into the catch.
     */
    public void logFile(long time , CodeType type ,String context , String fileName , int offset , String current ,boolean predict , Point point){
        if ( AixEventBus.getInstance().isEnable() == false ){
            return;
        }

        ApplicationManager.getApplication().executeOnPooledThread(()->{
            Point p = point;
            if ( p == null ){
                p = new Point(-1 , -1);
            }

            try {
                JSONObject json = new JSONObject();
                json.put("time" , time);
                json.put("type" , type);
                json.put("context" , context);
                json.put("filename" , fileName);
                json.put("offset" , offset);
                json.put("current" , current);
                json.put("predict" , predict);
                json.put("offset_x" , p.x);
                json.put("offset_y" , p.y);

                Path path = Paths.get(AixEventBus.getInstance().getPath(ConfigState.getInstance().enabled) ,"logfile.txt");
                Files.write(path, (json.toJSONString() + "\n").getBytes("UTF-8"),
                        StandardOpenOption.APPEND, StandardOpenOption.CREATE);

            }catch (Exception exception){
                exception.printStackTrace();
            }
        });
    }

    /**
     * Logs with predict set to false.
     */
    public void logFile(long time , CodeType type ,String context , String fileName , int offset , String current){
        logFile(time ,type ,context ,fileName , offset ,current ,false);
    }

    public void logFile(long time , CodeType type ,String context , String fileName , int offset , String current , Point point){
        logFile(time ,type ,context ,fileName , offset ,current ,false ,point);
    }

    public void logSourceFile(String filename , String currentText){
        fileContext.put(filename , currentText);
    }

    public boolean isFileEmpty(String filename){
        return !fileContext.containsKey(filename);
    }

    /**
     * A file with no snapshot makes getString return null, so any text counts as changed;
     * currentText must not be null.
     */
    public boolean isExternalChanges(String filename , String currentText){
        return !currentText.equals(fileContext.getString(filename));
    }

    /**
     * First probes /api/logtype with CommonUtil.isConnection, then posts the login uuid as a form
     * and reads the boolean data field of the JSON reply. Every failure, and a reply without data,
     * yields false.
     */
    private boolean isSend(){
        try {

            URI build = new URIBuilder(AixConfig.getInstance().getValue("endpoint")).setPath("/api/logtype").build();
            if ( CommonUtil.isConnection(build.toString() , 300 ,null) == false ){
                System.out.println("地址不通：" + build);
                return false;
            }

            Form form = Form.form();
            form.add("uuid",
                    AixAppServiceConfig.getInstance().loginUUID());


            String result = Request.Post(build).connectTimeout(1000 * 60).socketTimeout(1000 * 60)
                    .bodyForm(form.build(), Charset.forName("UTF-8")).execute().returnContent().asString();
            System.out.println("isSend:" + result);

            JSONObject jsonObject = JSON.parseObject(result);
            Boolean aBoolean = jsonObject.getBooleanValue("data");

            return aBoolean.booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs its network calls on the calling thread. If upload is refused it only logs to the
     * console and leaves the file in place.
     */
    public void send(){
        if ( isSend() == false ){
            ConsoleWindow.consoleLog(ConsoleWindow.LogLevel.INFO ,"不让上传数据!");
            return;
        }

        String endpoint = AixConfig.getInstance().getValue("endpoint");
        Map<String, String> userPredictAuth = AixAppServiceConfig.getInstance().getUserPredictAuth();

        // Resolved with the current mode flag, so it is the file logFile wrote only if the flag
        // has not changed since. A missing file returns before the try, so the size check in
        // finally does not run.
        Path logPath = Paths.get(AixEventBus.getInstance().getPath(ConfigState.getInstance().enabled) ,"logfile.txt");
        if ( Files.exists(logPath) == false ){
            return;
        }

        try {
            URI build = new URIBuilder(endpoint).setPath("/api/logHistory").build();

            byte[] bytes = Files.readAllBytes(logPath);
            // The file goes as raw bytes; headers carry the enterprise user name, the login uuid
            // and the mode flag as "1" or "0".
            String result = Request.Post(build)
                    .connectTimeout(1000 * 60).socketTimeout(1000 * 60)
                    .addHeader("username", userPredictAuth.get("enterpriseUserName"))
                    .addHeader("uuid" , AixAppServiceConfig.getInstance().loginUUID())
                    .addHeader("type" , ConfigState.getInstance().enabled ? "1" : "0"  ).

                    bodyByteArray(bytes).execute().returnContent().asString();

            System.out.println("/api/logHistory 返回结果:" + result);

            JSONObject jsonObject = JSON.parseObject(result);
            int code = jsonObject.getIntValue("code");
            // Any other code keeps the file for the next send, along with lines appended
            // meanwhile.
            if ( code == 200 ){
                Files.deleteIfExists(logPath);
            }
        }catch (Exception exception){
            // NoSuchFileException means the file vanished between the existence check and the
            // read, and is not reported.
            if ( !(exception instanceof NoSuchFileException) ){
                exception.printStackTrace();
            }
        }finally {
            // Applied whether or not the upload succeeded; sizes are whole mebibytes rounded down,
            // so 10.9 MiB reads as 10 and stays, while 11 MiB reads as 11 and is deleted.
            if ( toSizeMb(logPath.toFile()) > 10 ){
                try {
                    Files.delete(logPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the length in whole mebibytes rounded down, or 0 for a missing file; 1,500,000 bytes
     * gives 1,500,000 / 1,048,576 = 1.
     */
    public long toSizeMb(File file) {
        if (!file.exists()) {
            return 0;
        }
        long length = file.length();
        length /= (1024 * 1024);
        return length;
    }
}
