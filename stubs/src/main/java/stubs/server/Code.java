// Stand-in for the model behind the local and cloud services: completions, continuations, typo fixes,
// sub-tokens and project vocabularies computed from the code text a request carries (no model).
package stubs.server;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Code {
    private Code() {
    }

    static final Set<String> SOURCE_EXT = Set.of("java", "py", "js", "jsx", "ts", "tsx", "vue", "go", "php",
            "c", "h", "cc", "cpp", "hpp", "cxx", "cs", "kt", "scala");
    private static final String[] OPS = {">>>", "===", "!==", "<<=", ">>=", "...", "==", "!=", "<=", ">=", "&&", "||",
            "->", "::", "++", "--", "+=", "-=", "*=", "/=", "<<", ">>", "=>", "**"};

    /** A lexical token; lineStart marks the first token of a line. */
    record Tok(String text, boolean word, boolean lineStart, int start) {
    }

    /** Splits code into words, numbers, strings and operators, skipping blanks and comments. */
    static List<Tok> tokens(String s, boolean hashComments) {
        List<Tok> out = new ArrayList<>();
        boolean nl = true;
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '\n') {
                nl = true;
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (s.startsWith("//", i) || (hashComments && c == '#')) {
                while (i < n && s.charAt(i) != '\n') i++;
            } else if (s.startsWith("/*", i)) {
                int end = s.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                nl |= s.substring(i, end).indexOf('\n') >= 0;
                i = end;
            } else {
                int st = i;
                boolean word = false;
                if (Character.isJavaIdentifierStart(c)) {
                    while (i < n && Character.isJavaIdentifierPart(s.charAt(i))) i++;
                    word = true;
                } else if (Character.isDigit(c)) {
                    while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                } else if (c == '"' || c == '\'' || c == '`') {
                    i++;
                    while (i < n && s.charAt(i) != c && (c == '`' || s.charAt(i) != '\n')) {
                        i += s.charAt(i) == '\\' ? 2 : 1;
                    }
                    i = Math.min(n, i + 1);
                } else {
                    i++;
                    for (String op : OPS) {
                        if (s.startsWith(op, st)) {
                            i = st + op.length();
                            break;
                        }
                    }
                }
                out.add(new Tok(s.substring(st, i), word, nl, st));
                nl = false;
            }
        }
        return out;
    }

    static boolean hashComments(String ext) {
        return ext != null && ext.toLowerCase().startsWith("python");
    }

    /** What a predictor answers: the identifier part being typed, a continuation and ranked words. */
    static final class Prediction {
        String current = "";
        final List<String> tokens = new ArrayList<>();
        final List<List<Object>> sort = new ArrayList<>();
    }

    /**
     * Ranks the file's identifiers that extend the typed prefix (frequency, plus how often each
     * followed the token before the cursor) and continues from the earlier place in the text whose
     * preceding tokens match the cursor's context best: to the end of that line, or (multiline) on
     * until the enclosing block closes.
     */
    static Prediction predict(String before, String after, String ext, boolean multiline, int maxTokens) {
        boolean hash = hashComments(ext);
        Prediction p = new Prediction();
        int s = before.length();
        while (s > 0 && Character.isJavaIdentifierPart(before.charAt(s - 1))) s--;
        if (s < before.length() && Character.isJavaIdentifierStart(before.charAt(s))) {
            p.current = before.substring(s);
        } else {
            s = before.length();
        }
        String cur = p.current;
        List<Tok> ctx = tokens(before.substring(0, s), hash);
        List<Tok> all = new ArrayList<>(ctx);
        all.addAll(tokens(after, hash));
        Map<String, Integer> freq = new HashMap<>();
        Map<String, Integer> follow = new HashMap<>();
        for (int i = 0; i < all.size(); i++) {
            Tok t = all.get(i);
            if (t.word()) {
                freq.merge(t.text(), 1, Integer::sum);
                if (i > 0) follow.merge(all.get(i - 1).text() + "\u0000" + t.text(), 1, Integer::sum);
            }
        }
        String prev = ctx.isEmpty() ? "" : ctx.get(ctx.size() - 1).text();
        Map<String, Integer> score = new HashMap<>();
        freq.forEach((w, f) -> {
            int fo = follow.getOrDefault(prev + "\u0000" + w, 0);
            if (w.length() > cur.length() && w.startsWith(cur) && (!cur.isEmpty() || fo > 0)) {
                score.put(w, f + 3 * fo);
            }
        });
        List<String> ranked = score.keySet().stream()
                .sorted(Comparator.comparing((String w) -> -score.get(w)).thenComparing(w -> w))
                .limit(10).collect(Collectors.toList());
        double total = ranked.stream().mapToInt(score::get).sum();
        for (String w : ranked) {
            p.sort.add(List.of(Math.round(score.get(w) / total * 10000) / 10000.0, w));
        }

        int n = ctx.size();
        String line = before.substring(before.lastIndexOf('\n') + 1, s);
        boolean atLineStart = line.isBlank();
        int[] ks = new int[n];
        int bestK = -1;
        for (int j = 0; j < n; j++) {
            Tok t = ctx.get(j);
            boolean fits = cur.isEmpty() ? t.lineStart() == atLineStart || (multiline && !atLineStart)
                    : t.word() && t.text().length() > cur.length() && t.text().startsWith(cur);
            int k = -1;
            if (fits) {
                k = 0;
                while (k < 12 && j - 1 - k >= 0 && ctx.get(j - 1 - k).text().equals(ctx.get(n - 1 - k).text())) k++;
            }
            ks[j] = k;
            bestK = Math.max(bestK, k);
        }
        if (bestK < 0 || (cur.isEmpty() && bestK < 2)) {
            return p;
        }
        // Among the best-matching places, the continuation seen most often wins; ties go to the latest.
        Map<List<String>, Integer> seen = new HashMap<>();
        List<String> best = List.of();
        for (int j = 0; j < n; j++) {
            if (ks[j] != bestK) continue;
            List<String> c = continuation(ctx, j, cur, multiline, maxTokens, atLineStart);
            int count = seen.merge(c, 1, Integer::sum);
            if (count >= seen.getOrDefault(best, 0)) best = c;
        }
        p.tokens.addAll(best);
        return p;
    }

    private static List<String> continuation(List<Tok> ctx, int from, String cur, boolean multiline, int maxTokens, boolean atLineStart) {
        List<String> out = new ArrayList<>();
        if (ctx.get(from).lineStart() && !atLineStart) {
            out.add("<ENTER>");
        }
        int depth = 0;
        for (int i = from; i < ctx.size() && out.size() < maxTokens; i++) {
            Tok t = ctx.get(i);
            if (i > from && t.lineStart()) {
                if (!multiline) break;
                out.add("<ENTER>");
            }
            String x = t.text();
            depth += "{([".contains(x) ? 1 : ")]}".contains(x) ? -1 : 0;
            if (depth < 0) break;
            out.add(i == from ? x.substring(cur.length()) : x);
        }
        while (!out.isEmpty() && out.get(out.size() - 1).equals("<ENTER>")) out.remove(out.size() - 1);
        return out;
    }

    /**
     * A typo fix for the identifier just finished before the cursor: it occurs once in the text
     * and is one edit (insert, delete, substitute, swap) away from an identifier used at least
     * twice. Returns null when there is none.
     */
    static Map<String, Object> typo(String before, String laterLine, String ext) {
        int end = before.length() - 1;
        if (end < 1 || Character.isJavaIdentifierPart(before.charAt(end))) return null;
        List<Tok> toks = tokens(before.substring(0, end), hashComments(ext));
        if (toks.isEmpty()) return null;
        Tok last = toks.get(toks.size() - 1);
        String word = last.text();
        if (!last.word() || last.start() + word.length() != end || word.length() < 3) return null;
        Map<String, Integer> freq = new HashMap<>();
        toks.forEach(t -> {
            if (t.word()) freq.merge(t.text(), 1, Integer::sum);
        });
        tokens(laterLine, hashComments(ext)).forEach(t -> {
            if (t.word()) freq.merge(t.text(), 1, Integer::sum);
        });
        if (freq.get(word) > 1) return null;
        String fix = freq.keySet().stream().filter(w -> freq.get(w) >= 2 && oneEdit(word, w))
                .max(Comparator.comparing((String w) -> freq.get(w)).thenComparing(Comparator.reverseOrder()))
                .orElse(null);
        if (fix == null) return null;
        return Http.obj("original", word, "replacement", fix, "from", last.start(), "to", end,
                "autoFix", freq.get(fix) >= 3);
    }

    static boolean oneEdit(String a, String b) {
        if (a.equals(b) || Math.abs(a.length() - b.length()) > 1) return false;
        int i = 0;
        while (i < Math.min(a.length(), b.length()) && a.charAt(i) == b.charAt(i)) i++;
        if (a.length() == b.length()) {
            if (a.substring(i + 1).equals(b.substring(i + 1))) return true;
            return i + 1 < a.length() && a.charAt(i) == b.charAt(i + 1) && a.charAt(i + 1) == b.charAt(i)
                    && a.substring(i + 2).equals(b.substring(i + 2));
        }
        return a.length() > b.length() ? a.substring(i + 1).equals(b.substring(i)) : a.substring(i).equals(b.substring(i + 1));
    }

    /** Sub-tokens of an identifier: getHTTPServer_port -> [get, HTTP, Server, port]. */
    static List<String> subTokens(String word) {
        List<String> out = new ArrayList<>();
        for (String part : word.split("_+")) {
            for (String x : part.split("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])|(?<=[A-Za-z])(?=[0-9])")) {
                if (!x.isEmpty()) out.add(x);
            }
        }
        if (out.isEmpty()) out.add(word);
        return out;
    }

    /** Identifier counts of a project's source files, kept per root with the time it was read. */
    record Index(Map<String, Integer> words, int files, long time) {
    }

    static final Map<String, Index> INDEXES = new ConcurrentHashMap<>();

    static Index index(String root) {
        return INDEXES.computeIfAbsent(root, r -> {
            Map<String, Integer> words = new HashMap<>();
            int[] files = {0};
            Path dir = Path.of(r);
            if (!r.isBlank() && Files.isDirectory(dir)) {
                try (Stream<Path> walk = Files.walk(dir, 12)) {
                    walk.filter(f -> Files.isRegularFile(f) && SOURCE_EXT.contains(ext(f)) && !skipped(dir, f))
                            .limit(3000).forEach(f -> {
                                try {
                                    if (Files.size(f) > 512 * 1024) return;
                                    for (Tok t : tokens(Files.readString(f), ext(f).equals("py"))) {
                                        if (t.word()) words.merge(t.text(), 1, Integer::sum);
                                    }
                                    files[0]++;
                                } catch (IOException | RuntimeException ignored) {
                                }
                            });
                } catch (IOException ignored) {
                }
            }
            return new Index(words, files[0], System.currentTimeMillis());
        });
    }

    static String ext(Path f) {
        String name = f.getFileName().toString();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    private static boolean skipped(Path root, Path f) {
        for (Path part : root.relativize(f)) {
            String p = part.toString();
            if (p.startsWith(".") || p.equals("target") || p.equals("build") || p.equals("node_modules") || p.equals("out")) {
                return true;
            }
        }
        return false;
    }

    /** The project's sub-token vocabulary, most frequent first; a word's last piece also as "piece<e>". */
    static List<String> vocab(Index index) {
        Map<String, Integer> counts = new HashMap<>();
        index.words().forEach((w, c) -> {
            List<String> parts = subTokens(w);
            parts.forEach(x -> counts.merge(x, c, Integer::sum));
            counts.merge(parts.get(parts.size() - 1) + "<e>", c, Integer::sum);
        });
        return counts.keySet().stream()
                .sorted(Comparator.comparing((String w) -> -counts.get(w)).thenComparing(w -> w))
                .collect(Collectors.toList());
    }

    /** Keys of a git config file ("remote.origin.url", "user.email", ...); missing file gives none. */
    static Map<String, String> gitConfig(Path file) {
        Map<String, String> out = new LinkedHashMap<>();
        String section = "";
        try {
            for (String raw : Files.readAllLines(file)) {
                String l = raw.trim();
                if (l.startsWith("[") && l.endsWith("]")) {
                    section = l.substring(1, l.length() - 1).replace(" \"", ".").replace("\"", "").toLowerCase();
                } else if (l.contains("=") && !l.startsWith("#") && !l.startsWith(";")) {
                    int eq = l.indexOf('=');
                    out.putIfAbsent(section + "." + l.substring(0, eq).trim().toLowerCase(), l.substring(eq + 1).trim());
                }
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    /** The text a client rebuilt incrementally: it sends what follows the first changed offset plus the whole text's MD5. */
    static final class Texts {
        private final Map<String, String> last = new ConcurrentHashMap<>();

        /** Returns the whole text, or null when the stored copy can't give it (the client must resend: Conflict). */
        String apply(String key, String offset, String tail, String md5) {
            int off = offset == null || offset.isBlank() ? 0 : Integer.parseInt(offset.trim());
            String prev = last.get(key);
            if (off > 0 && (prev == null || prev.length() < off)) return null;
            String full = off == 0 ? tail : prev.substring(0, off) + tail;
            if (off > 0 && md5 != null && md5.matches("[0-9a-fA-F]{32}") && !md5.equalsIgnoreCase(md5(full))) {
                return null;
            }
            last.put(key, full);
            return full;
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
