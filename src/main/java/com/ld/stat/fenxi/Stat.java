package com.ld.stat.fenxi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;

/**
 * Coding statistics computed from the plugin's log files (one folder per mode): typed characters
 * (coderLog), adopted completions (adoptFile), typo fixes (fixFile, fixErrFile), tokens written and
 * generated (tokenTotal, tokenGenerate) and adopted inline predictions (postInlayAdoption). Each
 * calculation is appended to the fenxi.json array, which sendServer uploads.
 */
public class Stat {

    private final String fixFile;
    private final String fixErrFile;
    private final String coderLogFile;
    private final String adoptFile;
    private final String fenxiJson;
    /**
     * These are set after construction. A null name reads as a missing file, so its counts are 0.
     */
    private String tokenGenerateFilename;
    private String tokenTotalFilename;
    private String postInlayAdoptionFileName;
    private String uuid;
    private String userName;
    private String ideaType;
    private String pluginVersion;
    private String remark;

    public Stat(String fixFile, String fixErrFile, String coderLogFile, String adoptFile, String fenxiJson) {
        this.fixFile = fixFile;
        this.fixErrFile = fixErrFile;
        this.coderLogFile = coderLogFile;
        this.adoptFile = adoptFile;
        this.fenxiJson = fenxiJson;
    }

    /**
     * Posts the fenxi.json array (or "[]" when there is none) to the endpoint and returns the
     * reply, which names the records it stored: {"code":..,"info":[{"time":..,"success":..}]}.
     */
    public static String sendServer(Path fenxiJson, String endpoint, int timeout) throws IOException {
        // A missing file sends "[]". An existing file is sent as it is, without parsing, even when
        // it is empty.
        String body = Files.exists(fenxiJson) ? new String(Files.readAllBytes(fenxiJson), StandardCharsets.UTF_8) : "[]";
        // One timeout, in milliseconds, covers both connecting and reading. returnContent throws
        // HttpResponseException for a status of 300 or above.
        return Request.Post(endpoint).connectTimeout(timeout).socketTimeout(timeout)
                .bodyString(body, ContentType.APPLICATION_JSON)
                .execute().returnContent().asString(StandardCharsets.UTF_8);
    }

    /**
     * Computes one record from the log files as they are now, appends it to the fenxi.json array
     * (created when missing) and returns the whole array, the new record last. Missing log files
     * count as empty; coderLog lines that are not JSON are skipped.
     */
    public JSONArray calculateStat(boolean openAix, String gitEmail) throws IOException {
        long codeAll = 0;
        // Sums the lengths of "content", so the total is characters typed. A line without
        // "content" adds 0, and a line that is not a JSON object is skipped.
        for (String line : lines(coderLogFile)) {
            try {
                codeAll += StringUtils.length(JSON.parseObject(line).getString("content"));
            } catch (Exception ignored) {
            }
        }
        List<String> adoptions = lines(adoptFile);
        // Whole line lengths are summed: the lines "foo" and "ab" give adopt_num 2 and adopt_all
        // 5.
        long adoptAll = adoptions.stream().mapToLong(String::length).sum();
        List<String> inlayAdoptions = lines(postInlayAdoptionFileName);
        // Counts whitespace-separated tokens over all non-blank lines: "a b" and " c" give 3.
        long tokenTotal = words(tokenTotalFilename);
        long tokenGenerate = words(tokenGenerateFilename);

        // true keeps insertion order, so the keys serialise in the order they are put.
        JSONObject record = new JSONObject(true)
                .fluentPut("time", System.currentTimeMillis())
                .fluentPut("uuid", uuid)
                .fluentPut("userName", userName)
                .fluentPut("ideaType", ideaType)
                .fluentPut("pluginVersion", pluginVersion)
                .fluentPut("remark", remark)
                .fluentPut("gitEmail", gitEmail)
                .fluentPut("openAixcoder", openAix)
                .fluentPut("code_all", codeAll)
                .fluentPut("adopt_num", adoptions.size())
                .fluentPut("adopt_all", adoptAll)
                .fluentPut("adopt_rate", rate(adoptAll, codeAll))
                .fluentPut("fix_num", lines(fixFile).size())
                .fluentPut("fix_err_num", lines(fixErrFile).size())
                .fluentPut("token_total", tokenTotal)
                .fluentPut("token_generate", tokenGenerate)
                .fluentPut("token_rate", rate(tokenGenerate, tokenTotal))
                .fluentPut("post_inlay_adoption_num", inlayAdoptions.size())
                .fluentPut("post_inlay_adoption_all", inlayAdoptions.stream().mapToLong(String::length).sum());

        Path fenxiPath = Paths.get(fenxiJson);
        // parseArray gives null for a blank file or the literal null. A malformed file throws, and
        // then nothing is written.
        JSONArray all = Files.exists(fenxiPath) ? JSON.parseArray(new String(Files.readAllBytes(fenxiPath), StandardCharsets.UTF_8)) : null;
        if (all == null) {
            all = new JSONArray();
        }
        // The whole history is rewritten on each call, so the file grows by one record per call.
        all.add(record);
        // toAbsolutePath gives a bare file name such as "fenxi.json" a parent. Without it
        // getParent would be null.
        Files.createDirectories(fenxiPath.toAbsolutePath().getParent());
        // Replaces the previous file contents with the full array.
        Files.write(fenxiPath, all.toJSONString().getBytes(StandardCharsets.UTF_8));
        return all;
    }

    /** part / whole rounded to four places; 0 when whole is 0 */
    private static double rate(long part, long whole) {
        // rate(1, 3) gives 3333.33, which rounds to 3333 and so to 0.3333. The result is not
        // capped at 1, and a whole of 0 gives 0 instead of NaN or Infinity.
        return whole == 0 ? 0 : Math.round(part * 10000.0 / whole) / 10000.0;
    }

    private static List<String> lines(String file) throws IOException {
        // A null name, a missing file or a directory gives an empty list, so absent logs count as
        // zero.
        if (file == null || !Files.isRegularFile(Paths.get(file))) {
            return new ArrayList<>();
        }
        return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8).stream()
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    private static long words(String file) throws IOException {
        // Trimming stops leading whitespace from adding an empty first token. Each kept line gives
        // at least one word.
        return lines(file).stream().flatMap(l -> Arrays.stream(l.trim().split("\\s+"))).count();
    }

    public void setTokenGenerateFilename(String tokenGenerateFilename) {
        this.tokenGenerateFilename = tokenGenerateFilename;
    }

    public void setTokenTotalFilename(String tokenTotalFilename) {
        this.tokenTotalFilename = tokenTotalFilename;
    }

    public void setPostInlayAdoptionFileName(String postInlayAdoptionFileName) {
        this.postInlayAdoptionFileName = postInlayAdoptionFileName;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setIdeaType(String ideaType) {
        this.ideaType = ideaType;
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
