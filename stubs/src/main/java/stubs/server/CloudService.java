// Stand-in for the plugin's remote servers on one loopback port: cloud line/block predictors (signed-in users only), nl2code,
// code search over a folder, the enterprise config router, statistics uploads (stored), version/download
// files from a folder, and the enterprise license server (always refuses).
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class CloudService {
    static final int DEFAULT_PORT = 18790;
    private static final Http.Status CONFLICT = new Http.Status(409, "Conflict");
    private static final Map<String, List<String>> LANG_EXT = Map.of("java", List.of("java"), "python", List.of("py"),
            "cpp", List.of("c", "h", "cc", "cpp", "hpp", "cxx"), "csharp", List.of("cs"), "go", List.of("go"),
            "php", List.of("php"), "js", List.of("js", "jsx", "ts", "tsx", "vue"));

    private final Path searchDir;
    private final Path dataDir;
    private final Code.Texts texts = new Code.Texts();
    private final AtomicInteger ids = new AtomicInteger();
    /** Continuation still to be sent per prediction id (qid). */
    private final Map<String, Map<String, Object>> continuations = new ConcurrentHashMap<>();
    /** nl2code tasks by qid: the lines of the generated body, how many were sent, cancelled or not. */
    private final Map<String, Nl2codeTask> tasks = new ConcurrentHashMap<>();
    /** Search results by sid, served a page at a time. */
    private final Map<String, List<Map<String, Object>>> searches = new ConcurrentHashMap<>();
    public HttpServer server;
    /** Everything the statistics paths received, by path. */
    public final Map<String, List<String>> received = new ConcurrentHashMap<>();

    private static final class Nl2codeTask {
        final List<String> lines;
        int sent;
        boolean cancelled;

        Nl2codeTask(List<String> lines) {
            this.lines = lines;
        }
    }

    private CloudService(Path searchDir, Path dataDir) {
        this.searchDir = searchDir;
        this.dataDir = dataDir;
    }

    /**
     * Starts on 127.0.0.1:port (0 picks a free port). searchDir is the code base searched; dataDir keeps
     * statistics under stats/ and serves release files (version, buildnumber, remote-version.json,
     * packages) from releases/.
     */
    public static CloudService start(int port, Path searchDir, Path dataDir) throws IOException {
        CloudService s = new CloudService(searchDir.toAbsolutePath(), dataDir.toAbsolutePath());
        s.server = Http.start(port, s::route);
        return s;
    }

    /** Arguments: [port] [searchDir] [dataDir]; defaults 18790, the working folder, java.io.tmpdir/aix-cloud. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path search = Path.of(args.length > 1 ? args[1] : ".");
        Path data = Path.of(args.length > 2 ? args[2] : System.getProperty("java.io.tmpdir") + "/aix-cloud");
        start(port, search, data);
        System.out.println("cloud stand-in listening on 127.0.0.1:" + port + ", searching " + search.toAbsolutePath()
                + ", data in " + data.toAbsolutePath());
    }

    Object route(Http.Req r) throws Exception {
        String path = r.path;
        if (path.startsWith("/xl/")) {
            return predict(r, path.substring(3), true);
        }
        if (path.startsWith("/api/")) {
            return statistics(r);
        }
        if (path.startsWith("/releases/")) {
            Path f = dataDir.resolve("releases").resolve(path.substring(10)).normalize();
            return f.startsWith(dataDir.resolve("releases")) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
        }
        switch (path) {
            case "/":
                return "aiXcoder cloud stand-in";
            case "/predict":
            case "/predict_continuous":
                return predict(r, path, false);
            case "/static_data":
                return Http.obj("err", 0);
            case "/nl2code/generate":
            case "/nl2code/task":
            case "/nl2code/cancel":
                return nl2code(path.substring(8), r.json());
            case "/webapi/searchurl":
                return search(r);
            case "/webapi/source/has_enterprise":
                return Http.obj("enterprise_data", !files(r.get("language")).isEmpty());
            case "/support/model":
                return Http.obj("code", 0, "data", Http.obj("xl", true, "nl2code", true));
            case "/user/userLogin":
                // License server: no account exists here, every sign-in is refused as bad credentials.
                return Http.obj("code", 1002, "msg", "bad credentials", "data", null);
            case "/user/userLoggedIn":
                // The request's headers and body are never read, so the answer is "not signed in"
                // even where a sign-in session exists, unlike a real license server, which reports
                // a valid session as signed in.
                return Http.obj("code", 4001, "msg", "not signed in, please sign in again", "data", null);
            default:
                return null;
        }
    }

    // ---- cloud predictors: /predict answers the first line, /predict_continuous the rest ----

    private Object predict(Http.Req r, String path, boolean block) {
        if (path.equals("/predict_continuous")) {
            String qid = r.get("qid");
            Map<String, Object> next = continuations.remove(qid);
            if ("stop".equals(r.get("action"))) {
                return Http.obj("err", "0", "contPredEnded", true, "cuts", List.of());
            }
            return next == null ? Http.obj("err", "unknown qid " + qid) : next;
        }
        if (!path.equals("/predict")) {
            return null;
        }
        // Only a signed-in user's request is answered: enterprise user + token, or the pro user + token.
        String user = r.header("enterpriseUserName").isBlank() ? r.header("communityUsername") : r.header("enterpriseUserName");
        String token = r.header("enterpriseUserName").isBlank() ? r.header("communityToken") : r.header("enterpriseToken");
        // Only blankness is tested: any non-empty user name and token pass, and the token is never
        // checked against an account, whereas the real service verifies that a sign-in is valid.
        if (user.isBlank()) {
            return List.of();
        }
        if (token.isBlank()) {
            return List.of(Http.obj("code", 500, "msg", "sign-in expired, please sign in again", "tokens", List.of()));
        }
        String key = r.get("project") + "|" + r.get("fileid");
        String before = texts.apply(key, r.get("offset"), r.get("text"), r.get("md5"));
        String laterRev = texts.apply(key + ".later", r.get("laterOffset"),
                new StringBuilder(r.get("laterCode")).reverse().toString(), r.get("laterMd5"));
        if (before == null || laterRev == null) {
            return CONFLICT;
        }
        String ext = r.get("ext");
        int ngen = r.get("ngen").matches("\\d+") ? Integer.parseInt(r.get("ngen")) : 30;
        Code.Prediction p = Code.predict(before, new StringBuilder(laterRev).reverse().toString(), ext, block, Math.max(ngen, 30));
        List<String> all = p.tokens;
        int skip = !all.isEmpty() && all.get(0).equals("<ENTER>") ? 1 : 0;
        int firstLine = all.subList(skip, all.size()).indexOf("<ENTER>");
        List<String> first = firstLine < 0 ? all : all.subList(0, skip + firstLine);
        String qid = "q" + ids.incrementAndGet();
        continuations.put(qid, Http.obj("err", "0", "current", p.current, "contPredEnded", true,
                "cuts", all.isEmpty() ? List.of() : List.of(Http.obj("tokens", all, "r_completion", List.of(), "r_comp_has_enter", false))));
        return List.of(Http.obj("id", qid, "current", p.current, "tokens", new ArrayList<>(first), "r_completion", List.of(),
                "contPredEnded", false, "nosamode", Http.obj("sortAllowStaticFilter", false)));
    }

    // ---- nl2code: a body derived from the comment's words, streamed a line per /task poll ----

    private Object nl2code(String action, Map<String, Object> body) {
        String qid = String.valueOf(body.get("qid"));
        if (action.equals("/generate")) {
            String id = "n" + ids.incrementAndGet();
            tasks.put(id, new Nl2codeTask(body(String.valueOf(body.getOrDefault("nl_string", "")),
                    String.valueOf(body.getOrDefault("halfCode", "")))));
            return Http.obj("err", "0", "status", "RUNNING", "qid", id);
        }
        Nl2codeTask t = tasks.get(qid);
        if (t == null) {
            return Http.obj("err", "unknown qid " + qid);
        }
        synchronized (t) {
            if (action.equals("/cancel")) {
                t.cancelled = true;
                return Http.obj("err", "0", "status", "CANCELLED");
            }
            if (t.cancelled) {
                return Http.obj("err", "cancelled", "status", "CANCELLED");
            }
            t.sent = Math.min(t.lines.size(), t.sent + 1);
            boolean done = t.sent == t.lines.size();
            Map<String, Object> result = Http.obj("predictions", String.join("\n", t.lines.subList(0, t.sent)), "start_offset", List.of(0));
            if (done) {
                result.put("end_by", "eos");
            }
            return Http.obj("err", "0", "status", done ? "DONE" : "RUNNING", "result", result);
        }
    }

    /** "read the file, count words and print them" -> a readTheFileCountWordsPrintThem() method with a step per clause. */
    static List<String> body(String nl, String halfCode) {
        String text = nl.replaceAll("^\\s*(//+|#+|/\\*+|\\*+)\\s*", "").replaceAll("\\*+/\\s*$", "").trim();
        List<String> steps = Stream.of(text.split("\\s*(?:[,;.，。；]|\\band then\\b|\\bthen\\b|\\band\\b|然后|并且|和)\\s*"))
                .filter(x -> !x.isBlank()).collect(Collectors.toList());
        StringBuilder name = new StringBuilder();
        for (String w : text.split("[^A-Za-z0-9]+")) {
            if (w.isEmpty() || Set.of("a", "an", "the", "and", "then", "to", "of").contains(w.toLowerCase()) || name.length() > 40) continue;
            name.append(name.length() == 0 ? w.toLowerCase() : Character.toUpperCase(w.charAt(0)) + w.substring(1).toLowerCase());
        }
        if (name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0))) {
            name.insert(0, "generated" + Integer.toHexString(text.hashCode() & 0xffff));
        }
        boolean python = halfCode.contains("def ") || halfCode.contains("import ") && !halfCode.contains(";");
        List<String> lines = new ArrayList<>();
        lines.add(python ? "def " + snake(name.toString()) + "():" : "public void " + name + "() {");
        for (String s : steps.isEmpty() ? List.of(text) : steps) {
            lines.add((python ? "    # " : "    // ") + s);
        }
        lines.add(python ? "    pass" : "}");
        return lines;
    }

    private static String snake(String camel) {
        return camel.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    // ---- code search: snippets of the search folder's files holding the most query words (the whole query first) ----

    private Object search(Http.Req r) throws IOException {
        String sid = r.get("sid");
        List<Map<String, Object>> hits = sid.isEmpty() ? null : searches.get(sid);
        if (hits == null) {
            sid = "s" + ids.incrementAndGet();
            hits = new CopyOnWriteArrayList<>(find(r.get("currentline"), r.get("language")));
            searches.put(sid, hits);
        }
        List<Map<String, Object>> page = new ArrayList<>(hits.subList(0, Math.min(5, hits.size())));
        hits.subList(0, page.size()).clear();
        return Http.obj("code", 0, "msg", "ok", "data", Http.obj("sid", page.isEmpty() ? "" : sid, "results", page));
    }

    private List<Path> files(String language) throws IOException {
        List<String> exts = LANG_EXT.getOrDefault(language, List.of(language));
        if (!Files.isDirectory(searchDir)) {
            return List.of();
        }
        try (Stream<Path> walk = Files.walk(searchDir, 12)) {
            return walk.filter(f -> Files.isRegularFile(f) && exts.contains(Code.ext(f))
                            && !searchDir.relativize(f).toString().matches("(.*/)?(\\..*|target|build|node_modules)/.*"))
                    .limit(5000).collect(Collectors.toList());
        }
    }

    private List<Map<String, Object>> find(String query, String language) throws IOException {
        Set<String> words = words(query);
        String repo = Code.gitConfig(searchDir.resolve(".git/config")).getOrDefault("remote.origin.url", searchDir.toUri().toString());
        List<Object[]> scored = new ArrayList<>();
        for (Path f : words.isEmpty() ? List.<Path>of() : files(language)) {
            List<String> lines;
            try {
                lines = Files.readAllLines(f);
            } catch (IOException e) {
                continue;
            }
            for (int i = 0; i < lines.size(); i++) {
                if (Collections.disjoint(words(lines.get(i)), words)) continue;
                int from = Math.max(0, i - 2);
                int to = Math.min(lines.size(), i + 10);
                String snippet = String.join("\n", lines.subList(from, to));
                Set<String> in = words(snippet);
                long score = words.stream().filter(in::contains).count() + (snippet.contains(query.trim()) ? words.size() : 0);
                scored.add(new Object[]{score, snippet, f.toUri() + "#L" + (from + 1)});
                i = to - 1;
            }
        }
        scored.sort(Comparator.comparing((Object[] x) -> -(long) x[0]));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] x : scored.subList(0, Math.min(50, scored.size()))) {
            out.add(Http.obj("codelist", List.of(Http.obj("codeClean", x[1])), "sourceurl", repo, "fileUrl", x[2]));
        }
        return out;
    }

    private static Set<String> words(String code) {
        return Code.tokens(code, false).stream().filter(Code.Tok::word).map(t -> t.text().toLowerCase()).collect(Collectors.toSet());
    }

    // ---- statistics: stored in memory and appended to dataDir/stats/<path>.log ----

    private Object statistics(Http.Req r) throws IOException {
        String record = r.path.equals("/api/logHistory")
                ? Http.toJson(Http.obj("username", r.header("username"), "uuid", r.header("uuid"), "type", r.header("type"), "log", r.body))
                : r.body;
        switch (r.path) {
            case "/api/logtype":
                return Http.obj("code", 200, "data", true);
            case "/api/v2/insertMergeLog":
            case "/api/v2/timeDelay":
            case "/api/requestStatus":
            case "/api/logHistory":
            case "/api/uninstall":
                break;
            default:
                return null;
        }
        received.computeIfAbsent(r.path, k -> new CopyOnWriteArrayList<>()).add(record);
        Path log = dataDir.resolve("stats").resolve(r.path.substring(5).replace('/', '_') + ".log");
        Files.createDirectories(log.getParent());
        Files.writeString(log, record.replace("\n", "\\n") + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        if (!r.path.equals("/api/v2/insertMergeLog")) {
            return Http.obj("code", 200);
        }
        // Each uploaded entry with a "time" is acknowledged; "data" 1 keeps the plugin's remote switch on.
        List<Object> info = new ArrayList<>();
        Object body = r.body.isBlank() ? null : safeParse(r.body);
        for (Object e : body instanceof List<?> l ? l : body instanceof Map<?, ?> m && m.get("data") instanceof List<?> d ? d : List.of()) {
            if (e instanceof Map<?, ?> m && m.containsKey("time")) {
                info.add(Http.obj("time", m.get("time"), "success", true));
            }
        }
        return Http.obj("code", "200", "info", info, "data", 1);
    }

    private static Object safeParse(String s) {
        try {
            return Http.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
