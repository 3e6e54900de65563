/*
 * Masks sensitive spans in text by running a bundled native scanner as a child process. Touching
 * the class builds the eager singleton, which copies the platform-specific executable from the
 * plugin resources into the local service directory, replaces an existing copy whose MD5 differs,
 * and marks it executable. mask sends the whole text to that process on stdin and reads a JSON
 * array of findings from stdout. It turns each finding's line and column into character offsets of
 * the original text, then replaces each merged span with its rule ID. execPath is the state shared
 * between setup and scanning, so initDataMaskingGo must run before findings.
 */
package com.fenbelor.aixcoder.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.editor.event.DocumentListener;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.core.DataMasking;
import com.fenbelor.aixcoder.util.Md5CaculateUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class DataMaskingGo implements DocumentListener {
    /**
     * Built eagerly during class initialisation, so the first use of the class pays for the
     * executable extraction and MD5 check.
     */
    static final DataMaskingGo dataMaskingGo = new com.fenbelor.aixcoder.module.DataMaskingGo();

    /**
     * Set in initDataMaskingGo, which the constructor calls; findings launches this path for every
     * scan.
     */
    Path execPath;

    public DataMaskingGo() {
        initDataMaskingGo();
    }

    public static DataMaskingGo getInstance() {
        return dataMaskingGo;
    }

    /**
     * Copies the text into a builder, masks it in place and returns the result.
     */
    public String mask(String text) {
        StringBuilder sb = new StringBuilder(text);
        mask(sb);
        return sb.toString();
    }

    /**
     * Each replacement changes the text length, so all offsets are computed on the original text
     * and the replacements are applied from the end; overlapping findings are masked as one.
     */
    public void mask(StringBuilder content) {
        String original = content.toString();
        JSONArray findings = findings(original);
        List<Object[]> edits = new ArrayList<>();
        for (int i = 0; i < findings.size(); i++) {
            JSONObject jsonObject = findings.getJSONObject(i);
            // The start line is shifted by one before lookup, and the extra -1 puts the start one
            // column before the end's convention: for original 'ab\nkey=xyz' with StartLine 1,
            // StartColumn 6 and EndColumn 8, the line starts at 3, start is 3+6-2=7 and end is
            // 3+8-1=10, so 'xyz' is replaced.
            int startOffset = calculateOffset(jsonObject.getIntValue("StartLine") + 1, jsonObject.getIntValue("StartColumn"), original) - 1;
            int endOffset = calculateOffset(jsonObject.getIntValue("EndLine") + 1, jsonObject.getIntValue("EndColumn"), original);
            // Each edit is {start, end, RuleID}; the rule ID itself becomes the replacement text.
            edits.add(new Object[]{startOffset, endOffset, jsonObject.getString("RuleID")});
        }
        List<Object[]> merged = DataMasking.mergeOverlapping(edits);
        for (int k = merged.size() - 1; k >= 0; k--) {
            Object[] edit = merged.get(k);
            content.replace((Integer) edit[0], (Integer) edit[1], (String) edit[2]);
        }
    }

    /**
     * Adds the length of every preceding line plus one for its newline, then the column. Lines
     * past the end of the split array add nothing, and split drops trailing empty lines, so such
     * positions are counted from the existing lines only. Carriage returns stay inside the line
     * lengths.
     */
    private static int calculateOffset(int line, int column, String match) {
        String[] lines = match.split("\n");
        int offset = 0;

        for (int i = 0; i < line - 1; i++) {
            if (i < lines.length) {
                offset += lines[i].length() + 1;  // 加1是为了包括换行符
            }
        }

        // Columns are one-based here: column 1 adds nothing to the line start.
        offset += column - 1;
        return offset;
    }


    /**
     * Starts one scanner process per call and returns its parsed stdout. Output that is not
     * bracketed as a JSON array yields an empty array, and so does any IOException, because result
     * is only assigned after parsing.
     */
    public JSONArray findings(String content) {
        JSONArray result = new JSONArray();
        try {
            // 使用 ProcessBuilder 进行更灵活的进程管理
            ProcessBuilder pb = new ProcessBuilder(execPath.toString());

            // 设置错误输出流处理
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);

            // 启动进程
            Process process = pb.start();

            // 写入输入
            process.getOutputStream().write(content.getBytes(Charset.defaultCharset()));
            // Closing stdin signals end of input so the scanner can finish and write its answer.
            process.getOutputStream().close();

            // 读取进程输出
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder outputText = new StringBuilder();
            String line;
            // Stdout is drained completely before waitFor, so the child cannot block on a full
            // pipe buffer while the parent waits.
            while ((line = inputReader.readLine()) != null) {
                outputText.append(line).append("\n");
            }

            try {
                // 等待进程完成
                int exitCode = process.waitFor();
                System.out.println("退出码: " + exitCode);
            } catch (InterruptedException ex) {
                System.err.println("进程被中断: " + ex.getMessage());
            }

            // 清理资源
            inputReader.close();

            // 将输出转换为 JSON 数组
            String textString = outputText.toString().trim();
            if (textString.startsWith("[") && textString.endsWith("]")) {
                result = JSON.parseArray(textString);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }



    /**
     * Extracts the bundled executable when no file exists. Otherwise it hashes the file on disk
     * and the bundled resource, and rewrites the file only when the hashes differ or the local
     * hash is null. A missing resource leaves any existing file untouched. I/O failures are
     * printed and setup still reaches setExecutable.
     */
    public void initDataMaskingGo() {
        execPath = Paths.get(LocalService.getStringAiXcoderPath(), LocalService.isWindows() ? "data_masking.exe" : "data_masking");

        if (!Files.exists(execPath)) {
            try (InputStream inputStream = getExeInputStream()) {
                if (inputStream != null) {
                    Files.write(execPath, IOUtils.toByteArray(inputStream), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                String localFileMd5 = Md5CaculateUtil.getMD5(execPath.toFile());
                String remoteFileMd5;
                try (InputStream inputStream = getExeInputStream()) {
                    remoteFileMd5 = Md5CaculateUtil.getMD5(inputStream);
                }
                if (localFileMd5 != null && localFileMd5.equals(remoteFileMd5)) {
                    System.out.println("[+] dataMasking already running");
                } else {
                    System.out.println("[+] Update dataMasking file to " + execPath);
                    try (InputStream inputStream = getExeInputStream()) {
                        if (inputStream != null) {
                            Files.delete(execPath);
                            Files.write(execPath, IOUtils.toByteArray(inputStream), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // On macOS and Linux the file needs the execute bit before ProcessBuilder can launch it; a
        // false result is only logged.
        boolean executable = execPath.toFile().setExecutable(true);
        if (!executable) {
            System.out.println("[+] dataMasking not executable");
        }

    }


    /**
     * Picks a classpath resource under /dataMasking/ by operating system, and on macOS by CPU
     * architecture, with the Linux name as fallback for any other system. getResourceAsStream
     * returns null when the resource is not packaged, and callers must close the stream.
     */
    public InputStream getExeInputStream() {
        String exeName = "";
        if (LocalService.isWindows()) {
            exeName = "data_masking_windows_1.0.0_test_44c8e59.exe";
        } else if (LocalService.isMacOS()) {
            if (LocalService.isAppleM1()) {
                exeName = "data_masking_darwin_arm64_1.0.0_test_44c8e59";
            } else {
                exeName = "data_masking_darwin_1.0.0_test_44c8e59";
            }
        } else {
            exeName = "data_masking_linux_1.0.0_test_44c8e59";
        }
        return AixApplication.class.getResourceAsStream("/dataMasking/" + exeName);
    }

}
