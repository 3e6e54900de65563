/*
 * Gathers usage statistics. Bundled helper executables are unpacked into a folder under the user's
 * home directory, and statistics are produced either through the Stat class (cmdFenxiNew) or by
 * running the unpacked fenxi executable (cmdFenxi), with the resulting JSON stored in
 * StatisticsJson. sendFenxi posts the stored fenxi.json to a server, applies the reply's remote
 * setting to the enterprise config and rewrites fenxi.json without the records the server
 * accepted. The shared INSTANCE comes from getInstance, which creates the caches and extracts the
 * executables on first use.
 */
package com.fenbelor.aixcoder.module.stat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;
import com.ld.stat.fenxi.Stat;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.util.AixCmdUtils;
import com.fenbelor.common.StatisticsJson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

public class AnalysisStatistics {
    static AnalysisStatistics INSTANCE = new AnalysisStatistics();

    Map<String, JSONArray> coderTimes;
    Map<String, JSONArray> timeCoders;
    Map<String, JSONArray> adoptions;
    Map<String, JSONObject> accuracyLogs;
    Map<String, Integer> longRecommendNums;
    //fenxi
    String cmdPath = "";

    /**
     * Absolute path of the extracted change_log_merge executable; empty until init runs.
     */
    String change_log_merge_cmdPath = "";

    public String getChange_log_merge_cmdPath() {
        return change_log_merge_cmdPath;
    }


    /**
     * Each run re-extracts both executables, replacing any copies already on disk.
     */
    public void init() {

        //fenxi可执行文件
        cmdPath = getExePath("fenxi");
        //change_log_merge可执行文件
        change_log_merge_cmdPath = getExePath("change_log_merge");

    }


    /**
     * The resource is chosen by OS name: "windows" gives the _windows_amd64.exe file, "mac" or
     * "darwin" gives _darwin_amd64, and anything else gives _linux_amd64, so "fenxi" on Linux
     * copies /fenxi/fenxi_linux_amd64 to a file named fenxi.
     */
    public String getExePath(String exeFile) {
        String cmdPath;
        InputStream fenxiInputStream;

        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("windows")) {
            fenxiInputStream = AnalysisStatistics.class.getResourceAsStream("/fenxi/" + exeFile + "_windows_amd64.exe");
        } else if (osName.indexOf("mac") >= 0 || osName.indexOf("darwin") >= 0) {
            fenxiInputStream = AnalysisStatistics.class.getResourceAsStream("/fenxi/" + exeFile + "_darwin_amd64");
        } else {
            fenxiInputStream = AnalysisStatistics.class.getResourceAsStream("/fenxi/" + exeFile + "_linux_amd64");
        }
        if (osName.contains("windows")) {
            cmdPath = Paths.get(System.getProperty("user.home"), "aiXcoder", exeFile + ".exe").toFile().getAbsolutePath();
        } else {
            cmdPath = Paths.get(System.getProperty("user.home"), "aiXcoder", exeFile).toFile().getAbsolutePath();
        }

        // A missing resource leaves any existing file alone, and its path is still returned; a
        // copy failure is only printed, so the returned path may not hold a usable file.
        if (fenxiInputStream != null) {
            if( new File(cmdPath).exists() ) {
                new File(cmdPath).delete();
            }
            try {
                FileUtils.copyToFile(fenxiInputStream, new File(cmdPath));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fenxiInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The copied file needs the execute permission before it can be launched as a process.
        if (new File(cmdPath).exists()) {
            new File(cmdPath).setExecutable(true);
        }
        return cmdPath;
    }


    /**
     * initCache is cheap after the first call because it checks coderTimes for null, and init runs
     * only while cmdPath is empty, which getExePath's non-empty absolute path ends after the first
     * call.
     */
    public static AnalysisStatistics getInstance() {
        INSTANCE.initCache();
        if (INSTANCE.cmdPath.length() == 0) {
            INSTANCE.init();
        }
        return INSTANCE;
    }


    public void close() {
        System.out.println("关闭缓存");
    }

    private void initCache() {
        if (coderTimes == null) {
            coderTimes = new HashMap<>();
            timeCoders = new HashMap<>();
            adoptions = new HashMap<>();
            longRecommendNums = new HashMap<>();
            accuracyLogs = new HashMap<>();
        }
    }

    /**
     * Defaults to true and only decides whether cmdFenxi prints the executable's output.
     */
    boolean dev = true;

    public void setDev(boolean dev) {
        this.dev = dev;
    }

    public boolean isDev() {
        return dev;
    }

    /**
     * The aixcoder or system folder is chosen by openAix and created even when sending is turned
     * off; the early return happens only when both isEnable and isSendServer are false, and it
     * also skips Statistician.sendAll.
     */
    public synchronized void sendFenxi(boolean openAix, Project project) {
        Path path = Paths.get(System.getProperty("user.home"), "aiXcoder", "statistics3", "jetbrains", openAix ? "aixcoder" : "system");
        if (!Files.exists(path)) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!AixEventBus.getInstance().isEnable() && !AixEventBus.getInstance().isSendServer()) {
            return;
        }

        try {
            // The configured endpoint is overridden by a fine-tune named statUrl; URIBuilder keeps
            // its scheme, host and port and replaces the path with /api/v2/insertMergeLog.
            String statUrl = AixConfig.getInstance().getValue("endpoint");
            if (CommonUtil.getFineTunes().containsKey("statUrl")) {
                statUrl = CommonUtil.getFineTunes().get("statUrl");
            }
            String endpoint = new URIBuilder(statUrl).setPath("/api/v2/insertMergeLog").toString();

            Path fenxiPath = Paths.get(path.toString(), "fenxi.json");
            String result = Stat.sendServer(fenxiPath, endpoint, 1000);

            JSONObject jsonObject = JSON.parseObject(result);
            ConsoleWindow.consoleLog(project, "发送统计数据时服务器返回：", result);
            String code = jsonObject.getString("code");
            // Either "200" or "0" counts as success, and only then are the config updated and
            // fenxi.json pruned; any exception, including a failed config write, is logged to the
            // console window and not rethrown.
            if ("200".equals(code) || "0".equals(code)) {
                updateEnterpriseConfig(AixConfig.getEnterpriseConfigPath().toString(), result);
                //删除成功的统计结果
                deleteStats(jsonObject, fenxiPath);
            }
        } catch (Exception e) {
            ConsoleWindow.error(e);
        }
        Statistician.sendAll();
    }

    /**
     * The config file must already exist: it is read first and rewritten with WRITE and
     * TRUNCATE_EXISTING but no CREATE. A reply "data" of 0 sets remoteEnabled to false, 1 sets it
     * to true, any other value removes the key, and a reply without "data" leaves the file
     * untouched.
     */
    public String updateEnterpriseConfig(String enterpriseConfigFilename, String data) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get(enterpriseConfigFilename));
        JSONObject jsonConfig = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        JSONObject dataJson = JSON.parseObject(data);
        if (!dataJson.containsKey("data")) {
            return "不需要修改";
        }

        switch (dataJson.getIntValue("data")) {
            case 0:
                jsonConfig.put("remoteEnabled", false);
                break;
            case 1:
                jsonConfig.put("remoteEnabled", true);
                break;
            default:
                jsonConfig.remove("remoteEnabled");
        }
        Files.write(Paths.get(enterpriseConfigFilename), jsonConfig.toJSONString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        return "修改完毕";
    }

    /**
     * Records in fenxi.json are dropped when their "time" matches an info entry whose "success" is
     * the JSON boolean true: with info times 5 (success true) and 7 (success false) and stored
     * times 5, 7 and 9, records 7 and 9 remain. With no successes the file is not rewritten.
     */
    private static void deleteStats(JSONObject jsonObject, Path fenxiPath) throws IOException {
        if (!Files.exists(fenxiPath)) {
            return;
        }
        JSONArray statsInfo = JSON.parseArray(jsonObject.getString("info"));

        List<Long> successStatsTimes = statsInfo.stream()
                .filter(statInfo -> Boolean.TRUE.equals(((JSONObject) statInfo).get("success")))
                .map(statInfo -> ((JSONObject) statInfo).getLong("time"))
                .collect(Collectors.toList());

        JSONArray statsArray = JSON.parseArray(new String(Files.readAllBytes(fenxiPath)));
        JSONArray storedStats = new JSONArray();
        if (successStatsTimes.size() > 0) {
            for (int i = 0; i < statsArray.size(); i++) {
                JSONObject stat = statsArray.getJSONObject(i);
                if (!successStatsTimes.contains(stat.getLong("time"))) {
                    storedStats.add(stat);
                }
            }
            Files.write(fenxiPath, storedStats.toJSONString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    /**
     * Skips when pluginVersion is blank, or when the accept_strange_stats property is exactly
     * "false" and userName is blank; with that property unset, a blank userName still proceeds.
     */
    public synchronized void cmdFenxiNew(boolean openAix,
                                         String macUUID,
                                         String userName, String ideaType, String pluginVersion) {
        if (("false".equals(AixApplication.getProperty("accept_strange_stats")) &&
                StringUtils.isBlank(userName)) ||
                StringUtils.isBlank(pluginVersion)) {
            return;
        }


        //本地统计数据存储路径
        Path path = Paths.get(System.getProperty("user.home"), "aiXcoder", "statistics3", "jetbrains", openAix ? "aixcoder" : "system");
        if (!Files.exists(path)) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String stringPath = path.toString();
        try {
            // The Stat object reads and writes the files named here inside the aixcoder or system
            // folder; the extra file names are set before calculateStat runs.
            Stat stat = new Stat(Paths.get(stringPath, "fixFile.txt").toString(), Paths.get(stringPath, "fixErrFile.txt").toString(),
                    Paths.get(stringPath, "coderLog", "coderLog.data").toString(), Paths.get(stringPath, "adoptFile.txt").toString(),
                    Paths.get(stringPath, "fenxi.json").toString());

            stat.setTokenGenerateFilename(
                    Paths.get(stringPath, "tokenGenerate.txt").toString());
            stat.setTokenTotalFilename(
                    Paths.get(stringPath, "tokenTotal.txt").toString());

            stat.setPostInlayAdoptionFileName(
                    Paths.get(stringPath, "postInlayAdoption.txt").toString());


            stat.setUuid(macUUID);
            stat.setUserName(userName);
            stat.setIdeaType(ideaType);
            stat.setPluginVersion(pluginVersion);
            stat.setRemark("");

            JSONArray statisticsJson = stat.calculateStat(openAix, CommonUtil.getGitEmail());

            // The last element of the returned array becomes the summary, so the array must not be
            // empty: index -1 throws, and only IOException is caught.
            JSONObject jsonObject = statisticsJson.getJSONObject(statisticsJson.size() - 1);
            if (openAix) {
                StatisticsJson.getInstance().setAixcoder(jsonObject);
            } else {
                StatisticsJson.getInstance().setIde(jsonObject);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Runs the fenxi executable at cmdPath twice with the same arguments, the second time adding
     * -uploadServer 1; only the first run's output is parsed. Each run has its own try block, so a
     * failed first run still lets the upload run. cmdPath must already be set through getInstance.
     */
    public synchronized void cmdFenxi(String accuracyLog, String adoptionLog, String coderlog, String keystrokeLog, String recommendLog, String coderLogDel, boolean openAix, String macUUID, String userName, String ideaType, String pluginVersion, String changeTextListLog_, String predictionListLog_, String uploadUrl) {

        // Seven comma-joined slots in fixed order, with adoptionLog and coderlog each given twice:
        // keystroke, adoption, recommend, adoption, coder, coder, accuracy.
        String fileName = String.join(",", keystrokeLog, adoptionLog, recommendLog,
                adoptionLog,
                coderlog,
                coderlog,
                accuracyLog);

        // Unlike the other methods, this passes the jetbrains folder itself, one level above the
        // aixcoder and system subfolders.
        Path path = Paths.get(System.getProperty("user.home"), "aiXcoder", "statistics3", "jetbrains");
        String absolutePath = path.toFile().getAbsolutePath();

        String openAixcoder = openAix ? "1" : "0";
        try {
            List<String> models = new ArrayList<>();
            models.add(cmdPath);

            models.add("-fileName");
            models.add(fileName);

            models.add("-openAixcoder");
            models.add(openAixcoder);

            models.add("-uuid");
            models.add(macUUID);

            models.add("-jsonPath");
            models.add(absolutePath);

            // Optional flags are added only when their value is non-blank, so a blank value drops
            // both the flag and its value.
            if (StringUtils.isNotBlank(userName)) {
                models.add("-userName");
                models.add(userName);
            }

            if (StringUtils.isNotBlank(ideaType)) {
                models.add("-ideaType");
                models.add(ideaType);
            }
            if (StringUtils.isNotBlank(pluginVersion)) {
                models.add("-pluginVersion");
                models.add(pluginVersion);
            }
            if (StringUtils.isNotBlank(coderLogDel)) {
                models.add("-coderLogDel");
                models.add(coderLogDel);
            }
            if (StringUtils.isNotBlank(changeTextListLog_)) {
                models.add("-changeTextListLog");
                models.add(changeTextListLog_);
            }

            if (StringUtils.isNotBlank(predictionListLog_)) {
                models.add("-predictionListLog");
                models.add(predictionListLog_);
            }

            if (StringUtils.isNotBlank(uploadUrl)) {
                models.add("-uploadUrl");
                models.add(uploadUrl);
            }

            String read = AixCmdUtils.runCmd(models);

            // Blank output leaves StatisticsJson unchanged; non-blank output must parse as a JSON
            // object, or the catch below prints the error.
            if (StringUtils.isNotBlank(read)) {
                if (isDev()) {
                    System.out.println("返回结果:json ->" + read);
                }
                if (openAix) {
                    StatisticsJson.getInstance().setAixcoder(JSON.parseObject(read));
                } else {
                    StatisticsJson.getInstance().setIde(JSON.parseObject(read));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //上传日志
        try {
            List<String> models = new ArrayList<>();
            models.add(cmdPath);

            models.add("-fileName");
            models.add(fileName);

            models.add("-openAixcoder");
            models.add(openAixcoder);

            models.add("-uuid");
            models.add(macUUID);

            models.add("-jsonPath");
            models.add(absolutePath);

            // This flag is the only argument that differs from the first run.
            models.add("-uploadServer");
            models.add("1");

            if (StringUtils.isNotBlank(userName)) {
                models.add("-userName");
                models.add(userName);
            }

            if (StringUtils.isNotBlank(ideaType)) {
                models.add("-ideaType");
                models.add(ideaType);
            }
            if (StringUtils.isNotBlank(pluginVersion)) {
                models.add("-pluginVersion");
                models.add(pluginVersion);
            }
            if (StringUtils.isNotBlank(coderLogDel)) {
                models.add("-coderLogDel");
                models.add(coderLogDel);
            }
            if (StringUtils.isNotBlank(changeTextListLog_)) {
                models.add("-changeTextListLog");
                models.add(changeTextListLog_);
            }

            if (StringUtils.isNotBlank(predictionListLog_)) {
                models.add("-predictionListLog");
                models.add(predictionListLog_);
            }

            if (StringUtils.isNotBlank(uploadUrl)) {
                models.add("-uploadUrl");
                models.add(uploadUrl);
            }

            String read = AixCmdUtils.runCmd(models);

            // The upload run's output is only printed, and only in dev mode.
            if (isDev()) {
                System.out.println("返回结果:" + read);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 60000.0, the milliseconds in a minute; deftTime is five minutes in milliseconds, 300000.
     */
    double timeUnit = 1000 * 60;
    long deftTime = 1000 * 60 * 5;


    /**
     * NaN and 0 give "0.00". Other values are rounded half-up to two places on their exact binary
     * value, then printed by Double.toString, so 1.5 gives "1.5" and 2.345 gives "2.34". Infinite
     * values make the BigDecimal constructor throw NumberFormatException.
     */
    public String formatStr(double db) {
        if (Double.isNaN(db) || db == 0) {
            return "0.00";
        }
        BigDecimal b = new BigDecimal(db);
        Double d = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return d.toString();
    }

}
