/*
 * Holds the set of tunable parameters as enum constants, each with a key, a description, a default
 * and a flag for whether it is boolean. A static map indexed by key is built when the class loads,
 * and a duplicate key stops class initialization. update() copies the current fine-tune values, or
 * the defaults, into every constant's mutable value field. search() calls update() first, then
 * filters and sorts constants for the settings tab, and getView() lazily creates one
 * SuperParamView per constant.
 */
package com.fenbelor.aixcoder.toolWindow.view;

import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.console.LogType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

public enum SuperParam {
    
    AIX_CONSOLE("aix-console", "打印所有日志。优先于 aix-console-log-types", "false"),
    /**
     * The supplier runs once, at construction, and builds a note that lists each LogType name
     * followed by its explanation in parentheses.
     */
    LOG_TYPES("aix-console-log-types", () -> {
        final var sb = new StringBuilder("打印指定的日志，使用 , 分割。可用类型有：");
        for (LogType value : LogType.values()) {
            sb.append(value.getMyName()).append("(").append(value.getExp()).append(") ");
        }
        return sb.toString();
    }),
    COMMUNITY_ENDPOINT("community.endpoint", "社区版 endpoin. 社区版优先级最高，预测时覆盖 remoteEndpoint"),
    COMMUNITY_BLOCK_LEVEL("community.blockLevelEndpoint", "社区版 blockLevelEndpoint. 社区版优先级最高"),
    REMOTE_ENDPOINT("remoteEndpoint", "单行预测地址。静态分析时优先级低于 lineLevelEndpoint"),
    ENDPOINT("endpoint", "路由"),
    TOKEN_LEVEL_ENDPOINT("tokenLevelEndpoint", "token（词级）端点"),
    LINE_LEVEL_ENDPOINT("lineLevelEndpoint", "line（行级）预测端点"),
    BLOCK_LEVEL_ENDPOINT("blockLevelEndpoint", "block（块级）预测端点"),
    CODE_GENERATE_ADDRESS("codeGenerateAddress", "代码生成地址"),
    FUNCTION_LEVEL_ENDPOINT("functionLevelEndpoint", "function（方法级）预测端点"),
    REMOTE_URL("remoteurl", "远程预测地址"),
    NL2CODE_ENDPOINT("nl2codeEndpoint", "nl2code 端点"),
    ENDPOINT_DOMINATED("endpoint.dominated", "为 true 时，单行使用 endpoint 多行使用 endpoint/xl. 社区版 community.blockLevelEndpoint 优先于此配置"),
    METHOD_CARES_PROJECT("method-cares-project", "是否开启项目分析", "false"),
    MAX_HISTORY_FILES("max-history-files", "【看多文件】最大历史文件数", "10"),
    MAX_PRECURSOR_CHARS("max-precursor-chars", "【看多文件】最大前序代码数", "7680"),
    PRECURSOR_RELEVANCE_THRESHOLD("precursor-relevance-threshold", "【看多文件】相关度阈值", "1E-15"),
    DISABLE_XL_CACHE("disable-xl-cache", "关闭多行预测的缓存", "false"),
    DISPLAY_PLUGIN_INFO("display-plugin-info", "展示插件信息和此 TAB。重启项目后展示/隐藏此TAB", "false"),
    DOC_RELEVANCE_SORT_DISCOUNT("doc-relevance-sort-discount", "文档相关度 sort discount", "0.99"),
    CODE_SEARCH_SOLUTION_HUB("code-search-solution-hub", "代码搜索结果 icon 地址"),
    /**
     * The empty default is neither "true" nor "false", so this constant is not boolean, and its
     * empty note hides the note area in its view.
     */
    AUTO_OPEN_TIME("autoOpenTime", "", ""),
    AUTO_CLOSE_TIME("autoCloseTime", "", ""),
    AIXCODER("aixcoder", "统计指标视图", "false"),
    ONLINE_SORT("onlineSort", "", "false"),
    INSERT_PREDICT_LOG("insertPredictLog", "", "false"),
    LANGUAGE("language", "en 英文，其他情况中文"),
    STOP_REPEAT_PATTERN("stop_repeatPattern", "", "true"),
    TIME_OUT("timeout", "", ""),
    TIME_OUT1("timeOut", "", ""),
    CONNECTION_TIMEOUT("connectionTimeout", "", ""),
    CLOSE_ANALYSIS("close_analysis", "是否开启java插件模块", "false"),
    CLOSE_POPUP_PREDICT("closePopupPredict", "", "false"),
    STAT_URL("statUrl", "", ""),
    MULTI_LINES("multi-lines", "", "false"),
    AUTO_TEST("autoTest", "", "false"),
    FONT_COLOR("fontColor", "", ""),
    BACK_COLOR("backgroundColor", "", ""),
    JOIN_CHAR("joinChar", "", ""),
    ENTERPRISE("Enterprise", "是否是企业版", "false"),
    XL_AFTER_COMMENT("xl-after-comment", "是否启用注释后多行预测", "false"),
    
    
    ;
    
    /**
     * Backed by a HashMap, so iteration order is unspecified, which is why search() sorts its
     * results afterwards.
     */
    private static final HashMap<String, SuperParam> MAP = new HashMap<>();
    
    static {
        for (SuperParam value : values()) {
            // An exception thrown here aborts static initialization, so the whole enum becomes
            // unusable until the duplicate key is removed.
            if (MAP.containsKey(value.key)) {
                throw new RuntimeException("超参数键重复：" + value.key);
            }
            MAP.put(value.key, value);
        }
    }
    
    SuperParam(String key, Supplier<String> noteSupplier) {
        this(key, noteSupplier.get(), "");
    }
    
    SuperParam(String key, String note) {
        this(key, note, "");
    }
    
    SuperParam(String key, String note, String def) {
        // The boolean flag holds only for the exact lowercase defaults "true" or "false", so "10"
        // or "" gives false.
        this(key, note, def, "true".equals(def) || "false".equals(def));
    }
    
    SuperParam(String key, String note, String def, boolean bool) {
        this.key = key;
        this.note = note;
        this.def = def;
        this.bool = bool;
    }

    /**
     * Stays null until update() has run at least once.
     */
    public String getValue() {
        return value;
    }

    /**
     * Objects.equals makes this null-safe, so before any update() a null argument matches.
     */
    public boolean isValue(String value) {
        return Objects.equals(value, this.value);
    }

    public String getDef() {
        return def;
    }

    String getNote() {
        return note;
    }
    
    String getKey() {
        return key;
    }
    
    /**
     * 根据传入文字展示超参。
     * 无内容：全部
     * %：已修改
     * 其他：匹配key或备注
     * @return 筛选并排序后的超参。
     */
    static List<SuperParam> search(String txt) {
        // Refreshes every constant's value first, so the views built from the results show current
        // settings.
        update();
        final var results = new ArrayList<SuperParam>();
        if ("%".equals(txt)) {
            CommonUtil.getFineTunes().forEach((k, v) -> {
                // Fine-tune keys with no matching constant are skipped.
                SuperParam sp = MAP.get(k);
                if (sp != null) {
                    results.add(sp);
                }
            });
        } else {
            MAP.forEach((k, v) -> {
                // txt is placed into the pattern as is, so it is read as a regular expression, and
                // an empty txt gives ".*.*", which matches every key.
                if (k.matches("." + "*" + txt + ".*") || v.getNote().matches(".*" + txt + ".*")) {
                    results.add(v);
                }
            });
        }
        // Case-insensitive ordering by key, so "Enterprise" sorts among the "e" keys.
        results.sort((s1, s2) -> s1.key.compareToIgnoreCase(s2.key));
        return results;
    }
    
    public static void update() {
        CommonUtil.reloadSuperParameters();
        final var fineTunes = CommonUtil.getFineTunes();
        MAP.forEach((k, sp) -> {
            final String fv = fineTunes.get(k);
            // A stored fine-tune value wins even when it is an empty string, and only an absent
            // key falls back to the default.
            sp.value = fv == null ? sp.def : fv;
        });
    }
    
    /**
     * One view per constant is cached and reused across searches, so its Swing panel is re-added
     * rather than rebuilt.
     */
    SuperParamView getView() {
        if (view == null) {
            view = new SuperParamView(this);
        }
        return view;
    }
    
    private final String key;
    private final String note;
    private final String def;
    private final boolean bool;
    /**
     * Mutable, shared by every reader of the constant, and rewritten on each update().
     */
    private String value;
    private SuperParamView view;
    
    public boolean isBool() {
        return bool;
    }
}
