// Stand-in for the local model service the plugin launches through <serverPath>/aixcoder.sh: a JDK HttpServer
// answering the paths the plugin calls, with results computed from the request's own text (see Code); /warmup and
// /train/modelValidate ask for the language's model file while it is absent from the service folder.
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalService {
    static final int DEFAULT_PORT = 18788;
    private static final Http.Status CONFLICT = new Http.Status(409, "Conflict");

    private final Code.Texts texts = new Code.Texts();
    private final Code.Texts changedTexts = new Code.Texts();
    /** IDE instances that announced themselves through /register. */
    final Set<String> clients = ConcurrentHashMap.newKeySet();
    /** Last static-analysis payload per project root and action. */
    final Map<String, Map<String, Object>> staticData = new ConcurrentHashMap<>();

    /** Starts the service on 127.0.0.1:port (0 picks a free port: read it from getAddress()). */
    public static HttpServer start(int port) throws Exception {
        LocalService s = new LocalService();
        return Http.start(port, s::route);
    }

    /** Port: the argument, else "port" of localconfig2.json in the user's aiXcoder folder, else 18788. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : configuredPort();
        start(port);
        Path lock = aixFolder().resolve(".router2.lock");
        Files.createDirectories(lock.getParent());
        Files.writeString(lock, String.valueOf(ProcessHandle.current().pid()));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> lock.toFile().delete()));
        System.out.println("local service stand-in listening on 127.0.0.1:" + port);
    }

    static Path aixFolder() {
        String home = System.getProperty("user.home");
        Path mac = Paths.get(home, "Library", "Application Support", "aiXcoder");
        String os = System.getProperty("os.name").toLowerCase();
        return (os.contains("mac") || os.contains("darwin")) && Files.exists(mac) ? mac : Paths.get(home, "aiXcoder");
    }

    static int configuredPort() {
        try {
            Object port = ((Map<?, ?>) Http.parse(Files.readString(aixFolder().resolve("localconfig2.json")))).get("port");
            return port == null ? DEFAULT_PORT : Integer.parseInt(port.toString().replaceAll("\\.0$", ""));
        } catch (Exception e) {
            return DEFAULT_PORT;
        }
    }

    /**
     * The download the plugin has to make when the language's model file (models/<lang>.bin, lang as in "java(Java)")
     * is absent from the service folder (serverPath of localconfig2.json; models/ is made ready for it); null when it
     * is there. The file comes from models/ beside the release host's remote-version.json (remoteVersionUrl of
     * localconfig2.json), by default the cloud stand-in's.
     */
    static Map<String, Object> missingModel(String language) throws Exception {
        String lang = language.replaceAll("\\(.*", "").trim().toLowerCase();
        Map<?, ?> config;
        try {
            config = (Map<?, ?>) Http.parse(Files.readString(aixFolder().resolve("localconfig2.json")));
        } catch (Exception e) {
            config = Map.of();
        }
        Path model = Paths.get(String.valueOf(config.containsKey("serverPath") ? config.get("serverPath") : "."), "models", lang + ".bin");
        if (lang.isEmpty() || Files.isRegularFile(model)) {
            return null;
        }
        Files.createDirectories(model.getParent());
        Object releases = config.containsKey("remoteVersionUrl") ? config.get("remoteVersionUrl")
                : "http://127.0.0.1:" + CloudService.DEFAULT_PORT + "/releases/";
        String from = URI.create(String.valueOf(releases)).resolve("models/" + lang + ".bin").toString();
        return Http.obj("err", "need download", "files", List.of(Http.obj("from", from, "to", model.toAbsolutePath().toString())));
    }

    Object route(Http.Req r) throws Exception {
        String ext = r.get("ext");
        switch (r.path) {
            case "/":
                return "aiXcoder local service stand-in";
            case "/register":
                if ("stop".equals(r.get("type"))) clients.remove(r.get("uuid"));
                else clients.add(r.get("uuid"));
                return Http.obj("err", 0, "clients", clients.size());
            case "/predict": {
                String key = r.get("project") + "|" + r.get("fileid");
                String before = texts.apply(key, r.get("offset"), r.get("text"), r.get("md5"));
                String laterRev = texts.apply(key + ".later", r.get("laterOffset"),
                        new StringBuilder(r.get("laterCode")).reverse().toString(), r.get("laterMd5"));
                if (before == null || laterRev == null) return CONFLICT;
                Code.Prediction p = Code.predict(before, new StringBuilder(laterRev).reverse().toString(), ext, false, 40);
                List<String> tokens = p.tokens.size() > 1 ? p.tokens : List.of();
                return List.of(Http.obj("current", p.current, "tokens", tokens, "r_completion", List.of(),
                        "sort", p.sort, "nosamode", Http.obj("sortAllowStaticFilter", false),
                        "realProfModel", ext, "profModel", ext));
            }
            case "/changed": {
                String text = changedTexts.apply(r.get("fileid"), r.get("offset"), r.get("text"), r.get("md5"));
                if (text == null) return CONFLICT;
                Map<String, Object> fix = Code.typo(text, r.get("laterLine"), ext);
                return Http.obj("err", 0, "corrections", fix == null ? List.of() : List.of(fix));
            }
            case "/vocab":
                return Http.obj("err", 0, "data", Code.vocab(Code.index(r.get("projectRoot"))));
            case "/tokenize": {
                List<List<String>> rows = new ArrayList<>();
                for (String w : r.get("data").trim().split("\\s+")) {
                    rows.add(Code.subTokens(w));
                }
                return Http.obj("err", 0, "data", rows);
            }
            case "/warmup":
            case "/train/progress": {
                String root = r.params.containsKey("projectDir") ? r.get("projectDir") : r.get("projectRoot");
                Map<String, Object> download = r.path.equals("/warmup") ? missingModel(ext) : null;
                if (download != null) return download;
                if (r.path.equals("/warmup")) Code.INDEXES.remove(root);
                Code.Index index = Code.index(root);
                return r.path.equals("/warmup") ? Http.obj("err", "0", "indexed", index.files())
                        : Http.obj("percent", "100%", "status", "done", "files", index.files());
            }
            case "/train/train": {
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                List<Object> trained = new ArrayList<>();
                Code.INDEXES.forEach((root, ix) -> trained.add(Http.obj("projectDir", root, "trainTime", utc.format(new Date(ix.time())))));
                return trained;
            }
            case "/train/modelValidate": {
                Map<String, Object> download = missingModel(r.get("model"));
                return download != null ? download : Http.obj("err", "0", "model", r.get("model"));
            }
            case "/static_data": {
                Map<String, Object> body = r.json();
                staticData.put(body.get("projectRoot") + "|" + body.get("action"), body);
                System.out.println("static_data " + Http.toJson(body));
                return Http.obj("err", 0);
            }
            case "/getRepositoryUrl": {
                Path git = Paths.get(r.get("projectRoot"), ".git");
                if (Files.isRegularFile(git)) {
                    git = git.getParent().resolve(Files.readString(git).replace("gitdir:", "").trim());
                }
                Map<String, String> repo = Code.gitConfig(git.resolve("config"));
                Map<String, String> user = Code.gitConfig(Paths.get(System.getProperty("user.home"), ".gitconfig"));
                return Http.obj("url", repo.getOrDefault("remote.origin.url", ""),
                        "name", repo.getOrDefault("user.name", user.getOrDefault("user.name", "")),
                        "email", repo.getOrDefault("user.email", user.getOrDefault("user.email", "")));
            }
            case "/userLogin":
                // Sign-in check: nobody is signed in to this stand-in.
                return "null";
            case "/isProfessional":
                // License check: no license is ever found here (code 4), so it always refuses.
                return Http.obj("passed", false, "code", 4, "msg", "no license found");
            default:
                return null;
        }
    }
}
