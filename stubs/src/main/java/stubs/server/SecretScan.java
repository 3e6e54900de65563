// Stand-in for the bundled data_masking helper: reads code on stdin, finds secrets (passwords, keys, tokens)
// and prints the findings JSON that DataMaskingGo reads.
package stubs.server;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SecretScan {
    /** A secret-looking name assigned a quoted literal: password = "hunter22", "apiKey": 'abc...'. */
    private static final Pattern ASSIGNED = Pattern.compile(
            "(?i)[\\w.-]*(passw(or)?d|pwd|secret|token|api[_-]?key|access[_-]?key|private[_-]?key|credential)[\\w-]*[\"']?"
                    + "\\s*(:=|=>|==|=|:)\\s*[@$]?([\"'])([^\"'\\n]{4,})\\4");
    private static final String[][] RULES = {
            {"aws-access-token", "\\b((?:AKIA|ASIA)[0-9A-Z]{16})\\b"},
            {"github-pat", "\\b(gh[pousr]_[A-Za-z0-9]{36,})\\b"},
            {"jwt", "\\b(eyJ[A-Za-z0-9_-]{10,}\\.eyJ[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,})"},
            {"private-key", "(-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?-----END [A-Z ]*PRIVATE KEY-----)"},
            {"url-password", "[a-zA-Z][a-zA-Z0-9+.-]*://[^\\s:/@\"']+:([^\\s@/\"']+)@"},
    };

    public static void main(String[] args) throws Exception {
        String text = new String(System.in.readAllBytes(), Charset.defaultCharset());
        System.out.println(Http.toJson(scan(text)));
    }

    /**
     * Findings last-first (so replacing them in order keeps earlier offsets valid). Lines count from 0;
     * columns, as DataMaskingGo reads them, are the 0-based index in the line plus 2, both ends inclusive.
     */
    static List<Map<String, Object>> scan(String text) {
        List<int[]> spans = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        Matcher m = ASSIGNED.matcher(text);
        while (m.find()) {
            String value = m.group(5);
            if (!value.contains("${") && !value.chars().allMatch(c -> c == value.charAt(0))) {
                add(spans, ids, m.start(5), m.end(5), m.group(1).toLowerCase().matches("passw(or)?d|pwd") ? "password" : "generic-api-key");
            }
        }
        for (String[] rule : RULES) {
            Matcher r = Pattern.compile(rule[1]).matcher(text);
            while (r.find()) {
                add(spans, ids, r.start(1), r.end(1), rule[0]);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < spans.size(); i++) order.add(i);
        order.sort(Comparator.comparing((Integer i) -> -spans.get(i)[0]));
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i : order) {
            int s = spans.get(i)[0];
            int e = spans.get(i)[1] - 1;
            out.add(Http.obj("StartLine", line(text, s), "StartColumn", s - text.lastIndexOf('\n', s - 1) + 1,
                    "EndLine", line(text, e), "EndColumn", e - text.lastIndexOf('\n', e - 1) + 1, "RuleID", ids.get(i)));
        }
        return out;
    }

    private static void add(List<int[]> spans, List<String> ids, int s, int e, String id) {
        for (int[] x : spans) {
            if (s < x[1] && x[0] < e) return;
        }
        spans.add(new int[]{s, e});
        ids.add(id);
    }

    private static int line(String text, int pos) {
        int n = 0;
        for (int i = 0; i < pos; i++) {
            if (text.charAt(i) == '\n') n++;
        }
        return n;
    }
}
