/*
 * Appends statistics text to files and forwards request timings to Statistician. Methods are
 * synchronized on the one shared instance, so writes made through it do not interleave. Each file
 * write opens with APPEND and CREATE, so a missing file is created and existing content kept; IO
 * errors are printed and swallowed. Only WriteCoderLog creates missing directories, through
 * assurePathExists.
 */
package com.fenbelor.aixcoder.module.stat;

import com.alibaba.fastjson.JSONObject;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.eventBus.adopt.AdoptFactory;
import com.fenbelor.aixcoder.lib.StandardCharsets;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class StatFileWrite {
    static StatFileWrite kit =new StatFileWrite();
    public static StatFileWrite getInstance() {
        return kit;
    }

    /**
     * Writes one JSON line with content, time and offset to coderLog/coderLog.data under the event
     * bus path, the same folder and line format PredictLog uses for its coderLog buffer.
     */
    public synchronized void WriteCoderLog(final String tempStr, final int offset) {
        String jsonStr;
        try {
            JSONObject jsonObject = new JSONObject()
                    .fluentPut("content", tempStr)
                    .fluentPut("time", System.currentTimeMillis())
                    .fluentPut("offset", offset);

            Path userProfilePath = Paths.get(AixEventBus.getInstance().getPath(), "coderLog");
            Path combinedFilePath = Paths.get(userProfilePath.toString(), "coderLog" + ".data");
            jsonStr = jsonObject.toJSONString();
            // CREATE makes only the file, so the folder must exist before Files.write.
            this.assurePathExists(userProfilePath);
            Files.write(combinedFilePath, this.strToBytes(jsonStr + "\n"), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text is written as given, with no newline added, to the file AdoptFactory picks for the
     * enabled flag.
     */
    public synchronized void WriteAdoptFile(String recommend) {
        File adoptFile = AdoptFactory.getInstance().getAdoptFile(ConfigState.getInstance().enabled);
        Path userProfilePath = adoptFile.toPath();

        try {
            Files.write(userProfilePath, this.strToBytes(recommend), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Raw append to tokenTotal.txt in the directory the event bus returns for the enabled flag;
     * callers supply any separators.
     */
    public synchronized void WriteTokenTotal(String recommend) {
        Path userProfilePath = Paths.get(AixEventBus.getInstance().getPath(
                ConfigState.getInstance().enabled), "tokenTotal" + ".txt");
        try {
            Files.write(userProfilePath, this.strToBytes(recommend), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void WriteTokenGenerate(String recommend) {
        Path userProfilePath = Paths.get(AixEventBus.getInstance().getPath(
                ConfigState.getInstance().enabled), "tokenGenerate" + ".txt");
        try {
            Files.write(userProfilePath, this.strToBytes(recommend), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void WriteRequestDuration(StatFileWrite.MsType msType, String info, long durationTime, long firstEffResponseTime) {
        // Nothing is recorded while the event bus is disabled.
        if (!AixEventBus.getInstance().isEnable()) {
            return;
        }
        JSONObject requestDuration = new JSONObject();
        // type is the MsType ordinal: LOCAL 0, L 1, XL 2, NL_2_CODE 3.
        requestDuration.put("type", msType.ordinal());
        requestDuration.put("request_duration", durationTime);
        requestDuration.put("uuid", AixAppServiceConfig.getInstance().loginUUID());
        requestDuration.put("endpoint", info);
        requestDuration.put("request_end_time", System.currentTimeMillis());
        requestDuration.put("first_response_time", firstEffResponseTime);

        Statistician.REQUEST_DURATION.write(requestDuration);
    }

    public synchronized void WriteAdoption(String completion) {
        // Skipped when disabled; otherwise getPath(true) is used and each completion ends with a
        // newline.
        if (!ConfigState.getInstance().enabled) {
            return;
        }

        Path userProfilePath = Paths.get(AixEventBus.getInstance().getPath(true), "postInlayAdoption.txt");
        try {
            Files.write(userProfilePath, this.strToBytes(completion + "\n"), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures go to ConsoleWindow.error instead of being thrown, so a following write into the
     * missing folder fails on its own.
     */
    public void assurePathExists(Path userProfilePath) {
        if (!Files.exists(userProfilePath)) {
            try {
                Files.createDirectories(userProfilePath);
            } catch (IOException e) {
                ConsoleWindow.error(e);
            }
        }

    }

    public byte[] strToBytes(String str) {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Same file name that WriteAdoption writes to.
     */
    public static final String POST_INLAY_ADOPTION = "postInlayAdoption.txt";

    /**
     * Stored by ordinal in WriteRequestDuration, so the constant order is part of the record
     * format.
     */
    public static enum MsType {
        LOCAL,
        L,
        XL,
        NL_2_CODE;

        private MsType() {
        }
    }
}
