/*
 * Reads and writes small files in an aiXcoder folder under the user's home directory. getFilePath,
 * renderFile and writeToFile always use ~/aiXcoder. renderFileNew, getRenderFileNewPath and
 * writerLocalConfig switch to ~/Library/Application Support/aiXcoder when os.name names mac or
 * darwin. I/O errors are mostly absorbed: renderFile returns null, renderFileNew returns an empty
 * string, and the writers print the stack trace.
 */
package com.fenbelor.aixcoder.module.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.io.Files;
import com.fenbelor.aixcoder.lib.StandardCharsets;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

public class FileProperties {

    /**
     * The home directory is read once, when the class loads.
     */
    public static final String aixcoderPath = System.getProperty("user.home");

    public static final String configPath = "aiXcoder";

    public static final Charset UTF8 = Charset.forName("UTF-8");

    public static void main(String... s) {
        FileProperties properties = new FileProperties();
        System.out.println(properties.renderFile("logintest.txt"));
    }

    public String renderFile(String fileName) {
        File file = new File(getFilePath(fileName));
        try {
            return Files.asCharSource(file, UTF8).read();
        } catch (IOException e) {
            return null;
        }
    }
    public String renderFileNew(String fileName) {
        String homedir = System.getProperty("user.home");

        // Lowercasing with the ENGLISH locale lets "Mac OS X" match "mac" whatever the default
        // locale is.
        String OS = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
        if ((OS.contains("mac")) || (OS.contains("darwin"))) {
            homedir = Paths.get(homedir,"Library", "Application Support").toAbsolutePath().toString();
            Path path = Paths.get(homedir, "aiXcoder", fileName);
            // On mac, homedir already points to Application Support, so the check below looks at
            // this same path again. A file under the plain home directory is never read there.
            if(path.toFile().exists()){
                try {
                    return Files.asCharSource(path.toFile(), UTF8).read();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }
        Path path = Paths.get(homedir, "aiXcoder", fileName);
        if(path.toFile().exists()){
            try {
                return Files.asCharSource(path.toFile(), UTF8).read();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }
    /**
     * Resolves the same path as renderFileNew without touching the disk. For example, with home
     * /home/u on Linux, "localconfig2.json" becomes /home/u/aiXcoder/localconfig2.json.
     */
    public Path getRenderFileNewPath(String fileName) {
        String homedir = System.getProperty("user.home");

        String OS = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
        if ((OS.contains("mac")) || (OS.contains("darwin"))) {
            homedir = Paths.get(homedir,"Library", "Application Support").toAbsolutePath().toString();
            return Paths.get(homedir, "aiXcoder", fileName);
        }
        return Paths.get(homedir, "aiXcoder", fileName);
    }
    public void writerLocalConfig(JSONObject json){

        // An empty object returns early, so it never overwrites the file on disk.
        if(json.isEmpty()) return;

        String homedir = System.getProperty("user.home");
        String OS = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
        Path path=null;
        if ((OS.contains("mac")) || (OS.contains("darwin"))) {
            homedir = Paths.get(homedir,"Library", "Application Support").toAbsolutePath().toString();
             path = Paths.get(homedir, "aiXcoder", "localconfig2.json");
             // mkdir creates only the final aiXcoder folder. If a higher folder is missing, the
             // FileWriter below fails and its IOException is printed.
             if(!path.getParent().toFile().exists()){
                 path.getParent().toFile().mkdir();
             }
        }else{
            path = Paths.get(homedir, "aiXcoder", "localconfig2.json");
            if(!path.getParent().toFile().exists()){
                path.getParent().toFile().mkdir();
            }
        }
        try {
            StringBuilder out = new StringBuilder();
            json.forEach((key, value) ->{
                String i = "<" + key + " -> " + value + ">";
                out.append(i).append('\n');
            });
            // The second argument pretty-prints the JSON, and only this string goes to disk.
            String s = JSONObject.toJSONString(json, true);
            out.append(s);
            // With append set to false, the file is truncated and replaced on each call.
            try (FileWriter fw = new FileWriter(path.toString(), StandardCharsets.UTF_8, false)) {
                fw.write(s);
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

    }
    public void writeToFile(String fileName, String value) {
        File file = new File(getFilePath(fileName));
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // The whole file is replaced with the UTF-8 bytes of value.
            Files.write(value.getBytes(UTF8), file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates ~/aiXcoder as a side effect, even when the caller only reads. For example, "login"
     * becomes /home/u/aiXcoder/login.
     */
    public String getFilePath(String fileName) {
        String rootPath = String.join("", aixcoderPath, File.separator, "aiXcoder");
        File file = new File(rootPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        return String.join("", rootPath, File.separator, fileName);
    }
}
