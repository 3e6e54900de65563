// Stand-in for the bundled stat-code helper that StatCodeListener.StatCodeSyncExec copies to ~/aiXcoder/stat-code and
// writes to: each JSON line is an edit of a file, counted per uuid, user and on/off state (characters inserted and
// deleted, suggestions adopted, files edited); the command "reportImmediate" uploads the counts as records to
// <serverUrl>/api/v2/insertMergeLog (with -upload=true also every -intervalTime seconds and on exit) and
// drops those the server confirms; "snapshot" writes the counts still to upload to the -snapshot file.
package stubs.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class StatCode {
    private final Map<String, String> args = new HashMap<>();
    /** Counts not yet uploaded, by uuid|userName|status. */
    private final Map<String, Map<String, Object>> pending = new LinkedHashMap<>();

    public static void main(String[] argv) throws Exception {
        StatCode s = new StatCode();
        for (String a : argv) {
            int eq = a.indexOf('=');
            if (a.startsWith("-") && eq > 0) {
                s.args.put(a.substring(1, eq), a.substring(eq + 1));
            }
        }
        boolean upload = "true".equals(s.args.get("upload"));
        if (upload) {
            long every = Long.parseLong(s.args.getOrDefault("intervalTime", "300"));
            ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "stat-code upload");
                t.setDaemon(true);
                return t;
            });
            timer.scheduleWithFixedDelay(() -> s.log(s.report()), every, every, TimeUnit.SECONDS);
            // the plugin closes stdin and then stops the helper: what is left is reported on the way out
            Runtime.getRuntime().addShutdownHook(new Thread(() -> s.log(s.report())));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                s.log(s.handle(line.trim()));
            } catch (Exception e) {
                s.log("bad line: " + e);
            }
        }
    }

    /** The plugin reads the helper's output only in debug mode (-aixDebug=true), so only then is anything printed. */
    private void log(String text) {
        if ("true".equals(args.get("aixDebug"))) {
            System.out.println(text);
        }
    }

    @SuppressWarnings("unchecked")
    synchronized String handle(String line) throws Exception {
        if (line.equals("reportImmediate")) {
            return report();
        }
        if (line.equals("snapshot")) {
            String json = Http.toJson(pending.values());
            Files.writeString(Path.of(args.getOrDefault("snapshot", "stat-code-snapshot.json")), json);
            return "snapshot " + json;
        }
        if (!line.startsWith("{")) {
            return "unknown command: " + line;
        }
        Map<?, ?> edit = (Map<?, ?>) Http.parse(line);
        String key = edit.get("uuid") + "|" + edit.get("userName") + "|" + edit.get("status");
        Map<String, Object> c = pending.computeIfAbsent(key, k -> Http.obj("uuid", edit.get("uuid"), "userName", edit.get("userName"),
                "openAixcoder", number(edit.get("status")) == 1, "code_all", 0L, "delete_all", 0L, "adopt_num", 0L, "adopt_all", 0L,
                "files", new TreeSet<String>()));
        c.merge("code_all", number(edit.get("newLen")), (a, b) -> (long) a + (long) b);
        c.merge("delete_all", number(edit.get("oldLen")), (a, b) -> (long) a + (long) b);
        if (edit.get("adoptText") != null) {
            c.merge("adopt_num", 1L, (a, b) -> (long) a + (long) b);
            c.merge("adopt_all", (long) String.valueOf(edit.get("adoptText")).length(), (a, b) -> (long) a + (long) b);
        }
        ((Set<String>) c.get("files")).add(String.valueOf(edit.get("filename")));
        return "counted " + key;
    }

    /** Uploads a record per counted group (times distinct) and drops the groups whose time the server confirms. */
    synchronized String report() {
        if (pending.isEmpty()) {
            return "nothing to report";
        }
        long time = System.currentTimeMillis();
        Map<Long, String> keys = new HashMap<>();
        List<Object> records = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : pending.entrySet()) {
            Map<String, Object> record = Http.obj("time", time, "ideaType", args.get("ideType"), "pluginVersion", args.get("pluginVersion"));
            record.putAll(e.getValue());
            long code = (long) record.get("code_all");
            record.put("adopt_rate", code == 0 ? 0 : Math.round((long) record.get("adopt_all") * 10000.0 / code) / 10000.0);
            keys.put(time++, e.getKey());
            records.add(record);
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(args.get("serverUrl") + "/api/v2/insertMergeLog").openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(Http.toJson(records).getBytes(StandardCharsets.UTF_8));
            }
            String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Object info = ((Map<?, ?>) Http.parse(reply)).get("info");
            for (Object i : info instanceof List<?> l ? l : List.of()) {
                if (i instanceof Map<?, ?> m && Boolean.TRUE.equals(m.get("success"))) {
                    pending.remove(keys.get(number(m.get("time"))));
                }
            }
            return "reported " + records.size() + ": " + reply;
        } catch (Exception e) {
            return "report failed, kept for the next one: " + e;
        }
    }

    private static long number(Object o) {
        return o instanceof Number n ? n.longValue() : 0;
    }
}
