/*
 * Reranks editor completion candidates against a model's predicted subtoken sequence. results
 * splits each candidate through splitWords, which keeps a cache per endpoint and model and posts
 * only uncached words to the /tokenize service. It then scores each subtoken at its position from
 * probsHistory through the vocab ids, counts how many leading positions agree with rawProbs, and
 * sorts and prunes the candidates into SortData. A second path runs a bundled bpetk tokenizer
 * process: startBpetk relaunches it, read parses its reply lines into the Futures held in resMap,
 * and the splitWord overloads write requests to its input. results runs under the class lock and
 * clears the shared static collections on entry.
 */
package com.fenbelor.aixcoder.staticAnalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.codeInsight.lookup.LookupElement;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.util.cache.LRUCache;
import com.fenbelor.aixcoder.module.impl.RequestModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SortNew {
    /**
     * Two threads: startBpetk's relaunch loop holds one while it waits on the process, and each
     * read call submits an output reader that runs on the other.
     */
    final static ExecutorService executorService = Executors.newFixedThreadPool(2);
    /**
     * Probability by position and vocab id, refilled from probsHistory on each results call; keys
     * are the two numbers' decimal digits joined with no separator, so position 1 and id 23 give
     * "123".
     */
    final static Map<String, Float> probsMap = new HashMap<>(20000);
    final static List<BpeSortData> bpeSort = new ArrayList<>(1000);
    /**
     * Both lists are reused by results, and sortList is itself the list results returns.
     */
    final static List<SortData> sortList = new ArrayList<>(1000);

    /**
     * Pending tokenizer replies keyed by request id; read completes the Future stored under the id
     * at the start of each reply line.
     */
    final static Map<String, Future<List<List<String>>>> resMap = new HashMap<String, Future<List<List<String>>>>(20000);

    //缓存最近的splitword 保证不会重复
    final static Map<String, LRUCache<String, List<String>>> splitWordsCache = new HashMap<>();

    /**
     * Returns subtoken lists for the given words, taking cached lists from the cache for this
     * endpoint plus model and sending only the rest to splitWordHttp in one request. Reply rows
     * are paired with the uncached words by index, so row i must belong to keys.get(i); a row with
     * no matching word throws on keys.get and is printed and skipped, and a word with no row is
     * absent from the result.
     */
    public static Map<String, List<String>> splitWords(List<String> words,String endpoint, String realProfModel) {
        String modelKey = endpoint + realProfModel;
        Map<String, List<String>> r = new HashMap<>();
        List<String> keys = new ArrayList<>();
        LRUCache<String, List<String>> cache = null;
        // Each distinct endpoint plus model string gets its own cache, created on first use.
        if (splitWordsCache.containsKey(modelKey)) {
            cache = splitWordsCache.get(modelKey);
        } else {
            cache = new LRUCache<>(20000);
            splitWordsCache.put(modelKey,cache);
        }
        for (String word : words) {
            List<String> splitted = cache.get(word);
            if (splitted != null) {
                r.put(word,splitted);
            } else {
                keys.add(word);
            }
        }
        // Called even when every word was cached; an empty keys list joins to blank text, so
        // splitWordHttp returns an empty list without a request.
        List<List<String>> computed = splitWordHttp(keys,endpoint,realProfModel);
        for (int i = 0; i < computed.size(); i++) {
            try {
                String key = keys.get(i);
                List<String> val = computed.get(i);
                r.put(key, val);
                cache.put(key,val);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return r;
    }

    //最终produces,probs排序
    public synchronized static List<SortData> results(List<LookupElement> sort_analysis_result, JSONArray rawProbs, JSONArray probsHistory, Set<String> prioritizedItems, Map<String, Integer> vocab, String endpoint, String realProfModel) {


        AutoHint_local.Profiler profiler = new AutoHint_local.Profiler();
        // Clearing here also empties the list returned by the previous call, since that list is
        // the shared sortList.
        bpeSort.clear();
        sortList.clear();
        probsMap.clear();
        profiler.step("分词");

        // Splitting happens before the input checks below, so the tokenizer request is made even
        // when rawProbs or probsHistory is empty.
        Map<String, List<String>> stringListMap = splitWords(sort_analysis_result.stream().map(e -> e.getLookupString()).collect(Collectors.toList()),endpoint,realProfModel);

        // Returns the empty shared list when nothing was split or either probability array is null
        // or empty.
        if (stringListMap.size() == 0||rawProbs==null||rawProbs.isEmpty()||probsHistory==null||probsHistory.isEmpty()) return sortList;


        // probsHistory holds one array per position, and each entry is a vocab id followed by its
        // probability, so entry [23, 0.4] in array 1 stores 0.4 under "123".
        int size = probsHistory.size();
        //处理缓存的 probsHistory客户端排序方法
        for (int i = 0; i < size; i++) {
            JSONArray jsonArray = probsHistory.getJSONArray(i);
            int len = jsonArray.size();
            for (int j = 0; j < len; j++) {
                JSONArray jsonArray1 = jsonArray.getJSONArray(j);
                probsMap.put(StringUtils.join(new Integer[]{i, jsonArray1.getInteger(0)}), jsonArray1.getFloat(1));
            }
        }

        profiler.step("1");

        // For each candidate, walks positions in step with rawProbs: at position i it takes the
        // candidate's i-th subtoken, scores it from probsMap and keeps counting while that
        // subtoken equals rawProbs entry i.
        for (LookupElement lookupElement : sort_analysis_result) {
            String saToken = lookupElement.getLookupString();
            List<WordWithProb> tokenProbs = new ArrayList<>(100);
            // matchedLevel counts agreeing positions; matchedProb ends as the score of the first
            // disagreeing position or of the last subtoken, and stays 0 for a candidate with no
            // split.
            int matchedLevel = 0;
            float matchedProb = 0.0F;
            int size1 = rawProbs.size();
            for (int i = 0; i < size1; i++) {
                String finalChoice = rawProbs.getString(i);
                // A candidate with no split, or an empty one, skips every position and keeps level
                // 0, score 0 and an empty tokenProbs.
                List<String> res = stringListMap.get(saToken);
                if (res != null && res.size() != 0) {
                    // i never passes the last subtoken because the walk always breaks there, so
                    // res.get(i) stays in range.
                    String bestSubToken = res.get(i);
                    float bestProb = 0.0F;
                    // A subtoken with no vocab id, or with no entry at this position, scores 0.
                    if (vocab.containsKey(bestSubToken)) {
                        Integer integer = vocab.get(bestSubToken);
                        bestProb = 0F;
                        String join = StringUtils.join(new Integer[]{i, integer});
                        if (probsMap.containsKey(join)) {
                            bestProb = probsMap.get(join);
                        }
                    }
                    //如果是最后一个字母<e>这个词进行计算
                    if (i == res.size() - 1) {
                        // At the last subtoken the end-marked form competes too: with split [get,
                        // Name], position 1 compares "Name" against "Name<e>" and keeps the higher
                        // score, with ties going to "Name<e>".
                        String subToken = bestSubToken + "<e>";
                        if (vocab.containsKey(subToken)) {
                            Integer integer = vocab.get(subToken);
                            float p = 0.0F;
                            String join = StringUtils.join(new Integer[]{i, integer});
                            if (probsMap.containsKey(join)) {
                                p = probsMap.get(join);
                            }
                            //让概率大的词显示最合适 这里直接取概率最大的值
                            if (bestProb <= p) {
                                bestProb = p;
                                bestSubToken = subToken;
                            }
                        }
                    }
                    // tokenProbs records the chosen form and score for every position reached,
                    // including a disagreeing one.
                    tokenProbs.add(new WordWithProb(bestSubToken, bestProb));
                    int sep = finalChoice.lastIndexOf(':');
                    // The expected subtoken is the text before the last colon of the rawProbs
                    // entry; an entry with no colon throws out of results.
                    String word = finalChoice.substring(0, sep);
                    //匹配值
                    if (!word.equals(bestSubToken)) {
                        // A disagreement ends the walk with this position's score but without
                        // raising the level.
                        matchedProb = bestProb;
                        break;
                    }
                    matchedLevel++;
                    // Continuing the example, "get" then "Name<e>" both agreeing with rawProbs
                    // gives level 2 and the "Name<e>" score.
                    if (i == res.size() - 1) {
                        matchedProb = bestProb;
                        break;
                    }
                }
            }
            BpeSortData d = new BpeSortData(matchedLevel, matchedProb, saToken, tokenProbs, lookupElement);
            // Candidates named in prioritizedItems are flagged so the sort places them ahead of
            // all unflagged ones.
            if (prioritizedItems != null && prioritizedItems.contains(saToken)) {
                d.awardedByType = true;
            }
            // A candidate ending in a bonus suffix (the list holds only "=") has its score
            // multiplied by 100, which can lift it within its level; that suffix was stripped
            // before tokenizing.
            for (String s : bonus) {
                if (d.saToken.endsWith(s)) {
                    d.matchedProb = d.matchedProb * 100;
                    break;
                }
            }
            bpeSort.add(d);
        }
        profiler.step("2");
        // Orders flagged candidates first, then matchedLevel descending, then matchedProb
        // descending; List.sort is stable, so full ties keep input order.
        bpeSort.sort((o1, o2) -> {
            if (o1.awardedByType != o2.awardedByType) {
                //如果是正确的类型 排序
                return o1.awardedByType ? -1 : 1;
            }
            int i = o2.matchedLevel.compareTo(o1.matchedLevel);
            if (i != 0) {
                return i;
            }
            return o2.matchedProb.compareTo(o1.matchedProb);
        });
        //同一层级中概率远低于前一项的项及该层级其后的项都跳过
        int skipLevel = -1;
        // The first candidate is always kept; a later one is dropped when it shares the previous
        // candidate's level and scores under a third of it, and every later candidate of that
        // level is then dropped too. Example: level 2 scores 0.6 then 0.15 (0.45 < 0.6) drops 0.15
        // and the rest of level 2. skipLevel starts at -1, which no level equals, and last is the
        // previous sorted item whether or not it was kept.
        for (int i = 0; i < bpeSort.size(); i++) {
            BpeSortData d = bpeSort.get(i);
            if (i > 0) {
                BpeSortData last = bpeSort.get(i - 1);
                if (d.matchedLevel == skipLevel || (d.matchedLevel.equals(last.matchedLevel) && d.matchedProb * 3 < last.matchedProb)) {
                    skipLevel = d.matchedLevel;
                    continue;
                }
            }
            // Kept candidates become SortData with forced false, carrying the per-position choices
            // from tokenProbs.
            sortList.add(new SortData(d.saToken, d.matchedProb, false, d.tokenProbs, d.lookupElement));
        }
        profiler.step("end");
        return sortList;
    }




    /**
     * Suffixes that earn the score bonus in results; splitWordHttp separately strips a trailing
     * "=".
     */
    final static List<String> bonus = Arrays.asList("=");

    /**
     * Directory holding the extracted tokenizer, set once by the relaunch loop.
     */
    private static File bpe_file;
    /**
     * Current tokenizer process, replaced on each relaunch; volatile, so the relaunch loop's
     * writes are visible to the reader task and the splitWord methods.
     */
    private volatile static Process process;

    /**
     * A one-shot handoff: get blocks until set has run, on any thread, and then returns the value
     * to every caller.
     */
    static class Future<T> {
        /**
         * Starts with no permits, so get blocks until set releases one.
         */
        final Semaphore ready = new Semaphore(0);
        T v;
        public void set(T v) {
            // Releasing after writing v makes that write visible to every thread whose acquire
            // follows the release.
            this.v = v;
            ready.release();
        }
        public T get() {
            ready.acquireUninterruptibly();
            // Putting the permit back lets later get calls return at once.
            ready.release();
            return v;
        }
    }

    /**
     * Launches the bundled tokenizer process on the pool and relaunches it after each exit, at
     * most 100 times with a one-second pause; bpe_file is set by initBpetk on the first attempt.
     */
    public static void startBpetk() {
        executorService.submit(() -> {
            for (int i = 0; i < 100; i++) {
                try {
                    if (bpe_file == null) {
                        bpe_file = initBpetk();
                    }
                    // Runs the bpetk executable inside the extracted directory; a launch failure
                    // is printed and still uses up one of the 100 attempts.
                    process = Runtime.getRuntime().exec(new String[]{Paths.get(bpe_file.getAbsolutePath(), "bpetk").toString()});
                    System.out.println("bpetk start");
                    // The reader is submitted before waitFor, so the process output is consumed
                    // while this thread blocks until the process exits.
                    read();
                    process.waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs a command, echoes each output line to standard output and returns the lines with a
     * newline after each; once output ends the process is destroyed. On an IOException the lines
     * read so far are returned.
     */
    public static String exeCmd(String[] cmds) {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;

        String line = null;
        StringBuilder sb = new StringBuilder();
        try {
            process = runtime.exec(cmds);
            inputStream = process.getInputStream();
            process.getOutputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = bufferedReader.readLine()) != null) {
                System.out.println(line);
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return sb.toString();
    }

    public static void read() {
        executorService.submit(() -> {
            try {

                // Reads the process that is current when this task starts; each relaunch submits a
                // fresh reader for the new process.
                InputStream inputStream = process.getInputStream();
                if (inputStream != null) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String record;
                    while ((record = bufferedReader.readLine()) != null) {
                        // Each reply line is an id, a colon, then comma-separated groups of
                        // space-separated subtokens: "7:get Name,set" completes the Future under
                        // "7" with [[get, Name], [set]].
                        String[] split = record.split(":");
                        String line = split[1];
                        String[] split2 = line.split(",");
                        List<List<String>> rMap = new ArrayList<>();
                        for (String s : split2) {
                            String[] strings = s.split(" ");
                            List<String> res = Arrays.asList(strings);

                            rMap.add(res);
                        }
                        // A line with no colon, nothing after it, or an id with no Future in
                        // resMap throws, and the catch below ends this reader.
                        Future<List<List<String>>> fu = resMap.get(split[0]);
                        fu.set(rMap);
                        System.out.println(record);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Posts the words, space-joined, to the /tokenize service and returns one subtoken list per
     * row of the reply's data array, in row order. A trailing "=" is removed first, so "x=" is
     * sent as "x"; if the joined text is blank no request is made and the list is empty. An
     * IOException from the request is printed and leaves the list empty.
     */
    private static List<List<String>> splitWordHttp(List<String> saToken,String endpoint, String realProfModel) {

        Map<String, String> d = new HashMap<>();

        saToken = saToken.stream().map(e1 -> {
            if (e1.endsWith("=")) return e1.substring(0, e1.length() - 1);
            return e1;
        }).collect(Collectors.toList());
        String data= String.join(" ", saToken);
        // The file id and the ext passed to post_local come from the shared request parameters,
        // while the body's ext field carries the model name.
        HashMap<String, String> parameters = ApplicationConfig.getInstance().getRequestParameters();

        d.put("ext", realProfModel);
        d.put("fileid", parameters.get("fileid"));
        d.put("data", data);
        List<List<String>> r = new ArrayList<>();
        if (data.trim().length() == 0) {
            return r;
        }
        try {
            String json = new RequestModule().post_local(d, "/tokenize", parameters.get("ext"), endpoint,false);
            JSONObject jsonObject = JSON.parseObject(json);
            JSONArray jsonArray1 = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray1.size(); i++) {
                JSONArray row = jsonArray1.getJSONArray(i);
                List<String> l = new ArrayList<>();
                for (int j = 0; j < row.size(); j++) {
                    l.add(row.getString(j));
                }
                r.add(l);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return r;
    }
    /**
     * Writes an id:token request line to the tokenizer's input for read to answer, and returns the
     * size of resMap; a write failure is only printed.
     */
    private static int splitWord(String saToken, String id) {
        try {
            OutputStream outputStream = process.getOutputStream();
            outputStream.write((id + ":" + saToken).getBytes());
            outputStream.write("\n".getBytes());
            outputStream.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resMap.size();
    }

    /**
     * Writes the bare token, then reads one reply line through a new reader on the process output
     * and flattens its comma groups and space-separated parts into one list, so "get Name,set"
     * gives [get, Name, set]. Returns an empty list when the process is not alive; a failure after
     * that check is printed and returns what was gathered so far.
     */
    private static List<String> splitWord(String saToken) {
        List<String> res = new ArrayList<>();
        if (process.isAlive()) {
            try {
                OutputStream outputStream = process.getOutputStream();
                outputStream.write(saToken.getBytes());
                outputStream.write("\n".getBytes());
                outputStream.flush();

                InputStream inputStream = process.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line = bufferedReader.readLine();
                String[] split = line.split(",");
                for (String s : split) {
                    String[] strings = s.split(" ");
                    Collections.addAll(res, strings);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Picks win, mac or linux from os.name, creates a bpetk/<type> directory under the user's home
     * if needed, and copies each listed resource from /bpetk/<type>/ on the classpath into it
     * unless a file of that name exists, marking the copy executable. A failed copy is printed and
     * the directory is returned anyway.
     */
    public static File initBpetk() {
        String type = "win";
        String osName = System.getProperty("os.name").toLowerCase();
        // Any name containing neither "win" nor "mac" counts as linux.
        if (osName.contains("win")) {
            type = "win";
        } else if (osName.contains("mac")) {
            type = "mac";
        } else {
            type = "linux";
        }
        File toFile = Paths.get(System.getProperty("user.home"), "aiXcoder", "bpetk", type).toFile();
        if (!toFile.exists()) toFile.mkdirs();
        List<String> fileList = new ArrayList<String>(Arrays.asList("v"));
        String typePath = type;
        fileList.forEach(fileName -> {
            try {
                Path p = Paths.get(toFile.getAbsolutePath(), fileName);
                if (!p.toFile().exists()) {
                    InputStream bpetk_input = AixApplication.class.getResourceAsStream("/bpetk/" + typePath + "/" + fileName);
                    Files.copy(bpetk_input, p, StandardCopyOption.REPLACE_EXISTING);
                    p.toFile().setExecutable(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return toFile;
    }

    /**
     * Per-candidate ranking record built by results: level and score drive the sort, awardedByType
     * puts it first, and matchedProb is not final so the suffix bonus can scale it.
     */
    private static class BpeSortData {
        final Integer matchedLevel;
        Float matchedProb;
        final String saToken;
        final List<WordWithProb> tokenProbs;
        boolean awardedByType = false;
        LookupElement lookupElement;
        /**
         * Leaves lookupElement null; results uses the five-argument form.
         */
        public BpeSortData(int matchedLevel, float matchedProb, String saToken, List<WordWithProb> tokenProbs) {
            this.matchedLevel = matchedLevel;
            this.matchedProb = matchedProb;
            this.saToken = saToken;
            this.tokenProbs = tokenProbs;
        }

        public BpeSortData(Integer matchedLevel, Float matchedProb, String saToken, List<WordWithProb> tokenProbs, LookupElement lookupElement) {
            this.matchedLevel = matchedLevel;
            this.matchedProb = matchedProb;
            this.saToken = saToken;
            this.tokenProbs = tokenProbs;
            this.lookupElement = lookupElement;
        }
    }
}
