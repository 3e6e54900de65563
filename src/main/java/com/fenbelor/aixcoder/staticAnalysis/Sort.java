/*
 * Ranks completion candidates by how far their subword split agrees with the model's decoded
 * subwords, and by the probabilities reported at each step. splitWords takes each candidate's
 * split from a per-model LRU cache, or from one tokenize request to the local service. results
 * then scores, sorts and filters the candidates. The class also runs an external bpetk process:
 * startBpetk unpacks it under the user's home and restarts it in a loop, and read turns its output
 * lines into values for the Future objects in resMap. All state is static and shared.
 */
package com.fenbelor.aixcoder.staticAnalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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

import org.apache.commons.lang3.StringUtils;

public class Sort {

    /**
     * One thread is held by the startBpetk loop while a process lives, which leaves the other
     * thread for read tasks; a new reader therefore waits until the previous one runs out of
     * input.
     */
    static final ExecutorService executorService = Executors.newFixedThreadPool(2);
    /**
     * probsMap, bpeSort and sortList are scratch buffers cleared at the start of each synchronized
     * results call. results returns sortList itself, so the returned list changes on the next
     * call.
     */
    static final Map<String, Float> probsMap = new HashMap<>(20000);
    static final List<BpeSortData> bpeSort = new ArrayList<>(1000);
    static final List<SortData> sortList = new ArrayList<>(1000);
    /**
     * Pending bpetk replies, keyed by the id that read takes from before the first colon of each
     * output line.
     */
    static final Map<String, Future<List<List<String>>>> resMap = new HashMap<>(20000);

    /**
     * One cache of word splits per model name, so the same word can split differently for each
     * model.
     */
    static final Map<String, LRUCache<String, List<String>>> splitWordsCache = new HashMap<>();

    private static File bpe_file;

    /**
     * The process is replaced on each restart and read from other threads, hence volatile.
     */
    private static volatile Process process;

    /**
     * Cached words are answered at once and all others go out in a single request, whose returned
     * lists are matched to them by position. A failed request yields an empty list, which leaves
     * those words out of both the result and the cache.
     */
    public static Map<String, List<String>> splitWords(List<String> sa_ana, String realProfModel) {

        Map<String, List<String>> r = new HashMap<>();

        List<String> keys = new ArrayList<>();

        LRUCache<String, List<String>> cache = null;
        if (splitWordsCache.containsKey(realProfModel)) {
            cache = splitWordsCache.get(realProfModel);
        } else {
            cache = new LRUCache<>(20000);
            splitWordsCache.put(realProfModel, cache);
        }

        for (String word : sa_ana) {
            List<String> splitted = cache.get(word);
            if (splitted != null) {
                r.put(word,splitted);
            } else {
                keys.add(word);
            }
        }
        List<List<String>> computed = splitWordHttp(keys, realProfModel);
        for (int i = 0; i < computed.size(); i++) {
            String key = keys.get(i);
            List<String> val = computed.get(i);
            r.put(key, val);
            cache.put(key, val);
        }


        return r;
    }


    /**
     * Entry i of rawProbs holds the decoded subword for step i, taken as the text before its last
     * colon. Entry i of probsHistory lists [vocab id, probability] pairs for step i. Returns the
     * shared sortList, which is empty when no candidate could be split. The method is synchronized
     * because it reuses the static buffers.
     */
    public static synchronized List<SortData> results(
            List<String> sort_analysis_result, JSONArray rawProbs, JSONArray probsHistory, Set<String> prioritizedItems,
            Map<String, Integer> vocab, String realProfModel) {

        // 耗时检测
        AutoHint_local.Profiler profiler = new AutoHint_local.Profiler();

        bpeSort.clear();
        sortList.clear();
        probsMap.clear();
        profiler.step("分词");
        Map<String, List<String>> stringListMap = splitWords(sort_analysis_result, realProfModel);
        if(stringListMap.size() == 0){
            return sortList;
        }
        int size = probsHistory.size();
        for (int i = 0; i < size; i++) {
            JSONArray jsonArray = probsHistory.getJSONArray(i);
            int len = jsonArray.size();
            for (int j = 0; j < len; j++) {
                JSONArray jsonArray1 = jsonArray.getJSONArray(j);
                // The step index and vocab id are joined into one key, so a lookup must match both
                // the step and the subword being scored.
                probsMap.put(StringUtils.join(new Integer[] {
                        i,
                        jsonArray1.getInteger(0)
                }), jsonArray1.getFloat(1));
            }
        }
        profiler.step("1");

        for (String saToken : sort_analysis_result) {

            List<WordWithProb> tokenProbs = new ArrayList<>(100);

            int matchedLevel = 0;
            float matchedProb = 0;

            int size1 = rawProbs.size();
            // matchedLevel counts how many leading subwords agree with the decoded ones, and
            // matchedProb keeps the probability at the step where the walk stopped. For getName
            // split as [get, Name] against decoded get then Name<e>, step 0 matches (level 1).
            // Step 1 prefers Name<e> if its probability is at least that of Name, matches too
            // (level 2), and ends with that probability.
            for (int i = 0; i < size1; i++) {
                String finalChoice = rawProbs.getString(i);

                List<String> res = stringListMap.get(saToken);
                if (res != null) {

                    String bestSubToken = res.get(i);
                    float bestProb = 0;
                    if (vocab.containsKey(bestSubToken)) {
                        Integer integer = vocab.get(bestSubToken);
                        bestProb = probsMap.getOrDefault(StringUtils.join(new Integer[] {
                                i,
                                integer
                        }), (float) 0);
                    }

                    // Only the last subword may take the end-marked form, and that form wins a
                    // tie.
                    if (i == res.size() - 1) {
                        String subToken = bestSubToken + "<e>";
                        if (vocab.containsKey(subToken)) {
                            Integer integer = vocab.get(subToken);
                            float p = probsMap.getOrDefault(StringUtils.join(new Integer[] {
                                    i,
                                    integer
                            }), (float) 0);
                            if (bestProb <= p) {
                                bestProb = p;
                                bestSubToken = subToken;
                            }
                        }
                    }

                    tokenProbs.add(new WordWithProb(bestSubToken, bestProb));

                    int sep = finalChoice.lastIndexOf(':');
                    String word = finalChoice.substring(0, sep);
                    // The first mismatch ends the walk, but its probability is still kept, so a
                    // partial match keeps a score.
                    if (!word.equals(bestSubToken)) {
                        matchedProb = bestProb;
                        break;
                    }

                    matchedLevel += 1;

                    // The walk ends with the split, so a split shorter than rawProbs is never read
                    // past its end.
                    if (i == res.size() - 1) {
                        matchedProb = bestProb;
                        break;
                    }
                }
            }
            BpeSortData d = new BpeSortData(matchedLevel, matchedProb, saToken, tokenProbs);
            if (prioritizedItems.contains(saToken)) {
                d.awardedByType = true;
            }
            bpeSort.add(d);
        }
        profiler.step("2");

        // 类型优先，再按成功匹配子词的层数、匹配概率降序排列
        bpeSort.sort((o1, o2) -> {
            // Prioritized items come first; among equals, more matched subwords win, then the
            // higher probability.
            if (o1.awardedByType ^ o2.awardedByType) {
                return o1.awardedByType ? -1 : 1;
            }
            int i = o2.matchedLevel.compareTo(o1.matchedLevel);
            if (i != 0) {
                return i;
            }
            return o2.matchedProb.compareTo(o1.matchedProb);
        });

        // An item whose probability is under a third of the previous item's at the same level is
        // dropped, and so are the items after it at that level until another level is skipped.
        // With level-2 probabilities 0.9, 0.25 and 0.2: 0.25*3 is under 0.9, so 0.25 goes, and 0.2
        // follows because level 2 is now skipped. The first item is always kept, and -1 matches no
        // level.
        int skipLevel = -1;
        for (int i = 0; i < bpeSort.size(); i++) {
            BpeSortData d = bpeSort.get(i);
            if (i > 0) {
                BpeSortData last = bpeSort.get(i - 1);
                if (d.matchedLevel == skipLevel || (d.matchedLevel.equals(last.matchedLevel) && d.matchedProb * 3 < last.matchedProb)) {
                    skipLevel = d.matchedLevel;
                    continue;
                }
            }
            sortList.add(new SortData(d.saToken, d.matchedProb, false, d.tokenProbs));
        }

        profiler.step("end");

        return sortList;
    }

    /**
     * Starts the bpetk executable from the unpacked directory up to 100 times. Each started run
     * launches a reader, blocks until the process exits, then waits a second before the next
     * start. Failures are printed and still use up a run.
     */
    public static void startBpetk() {
        executorService.submit(() -> {
            for (int i = 0; i < 100; i++) {
                try {
                    // 启动client端进程
                    if (bpe_file == null) {
                        bpe_file = initBpetk();
                    }
                    process = Runtime.getRuntime().exec(new String[]{Paths.get(bpe_file.getAbsolutePath(), "bpetk").toString()});
                    System.out.println("bpetk start");
                    Sort.read();
                    process.waitFor(); // 保持client端进程一直存活
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Echoes each stdout line while collecting it with a trailing newline, then destroys the
     * process once its output ends. On an IOException it returns whatever was read so far.
     */
    public static String exeCmd(String[] cmds) {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        StringBuilder sb = new StringBuilder();
        try {
            process = runtime.exec(cmds);
            inputStream = process.getInputStream();
            process.getOutputStream();
            //管道输出缓存
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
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

    /**
     * Each output line has the form id:group,group, where every group holds space-separated
     * subwords. The groups are handed to the Future stored in resMap under that id. Any exception
     * ends the reader after it is printed.
     */
    public static void read() {
        executorService.submit(() -> {
            try {
                InputStream inputStream = process.getInputStream();
                if (inputStream != null) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String len;
                    while ((len = bufferedReader.readLine()) != null) {
                        String[] split = len.split(":");
                        String line1 = split[1];
                        String[] split2 = line1.split(",");
                        List<List<String>> rMap = new ArrayList<>();

                        for (String s : split2) {
                            String[] strings = s.split(" ");
                            List<String> res = Arrays.asList(strings) ;
                            rMap.add(res);
                        }
                        Future<List<List<String>>> fu = resMap.get(split[0]);
                        fu.set(rMap);
                        System.out.println(len);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends the words as one space-separated data field, with the model name as ext and the
     * configured fileid. Blank input returns an empty list without a request. The reply's data
     * array holds one list of subwords per word, in order.
     */
    private static List<List<String>> splitWordHttp(List<String> saToken, String realProfModel) {
        Map<String, String> d = new HashMap<>();
        String data = String.join(" ", saToken);
        HashMap<String, String> parameters = ApplicationConfig.getInstance().getRequestParameters();
        d.put("ext", realProfModel);
        d.put("fileid", parameters.get("fileid"));
        d.put("data", data);
        List<List<String>> r = new ArrayList<>();
        if (data.trim().length() == 0) {
            return r;
        }

        try {
            System.out.println("tokenize r:" + d.get("data"));
            String json = new RequestModule().post_local(d, "tokenize", parameters.get("ext"));
            System.out.println("tokenize:" + json);

            JSONObject jsonObject = JSON.parseObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONArray a = jsonArray.getJSONArray(i);
                List<String> l = new ArrayList<>();
                for (int j = 0; j < a.size(); j++) {
                    l.add(a.getString(j));
                }
                r.add(l);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return r;

    }

    /**
     * Writes id:token and a newline to the process's stdin; the reply arrives through read.
     * Returns the number of entries in resMap.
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
     * Writes the token, reads one reply line, and flattens its comma-separated groups of
     * space-separated subwords into one list. Returns an empty list when the process is not alive,
     * and whatever was gathered when a step fails.
     */
    private static List<String> splitWord(String saToken) {

        List<String> res = new ArrayList<>();
        if (process.isAlive()) {
            try {
                OutputStream outputStream = process.getOutputStream();
                outputStream.write((saToken).getBytes());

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
     * Any os.name without win or mac counts as linux, and ~/aiXcoder/bpetk/<type> is created if
     * needed. Each listed resource is copied from /bpetk/<type>/ only when absent, then marked
     * executable. Copy failures are printed, and the directory is still returned.
     */
    public static File initBpetk() {
        // 检测系统
        String type = "win";
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {
            type = "win";
        } else if (osName.contains("mac")) {
            type = "mac";
        } else {
            type = "linux";
        }

        File toFile = Paths.get(System.getProperty("user.home"), "aiXcoder", "bpetk", type).toFile();
        if (!toFile.exists()) {
            toFile.mkdirs();
        }

        List<String> fileList = new ArrayList<>(Arrays.asList(
                "v"
        ));

        String finalType = type;
        fileList.forEach((fileName) -> {
            try {
                Path p = Paths.get(toFile.getAbsolutePath(), fileName);
                if (!p.toFile().exists()) {
                    InputStream bpetk_input = AixApplication.class.getResourceAsStream("/bpetk/" + finalType + "/" + fileName);
                    Files.copy(bpetk_input, p,
                            StandardCopyOption.REPLACE_EXISTING);
                    p.toFile().setExecutable(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        return toFile;
    }

    /**
     * Level and probability are boxed so that the sort can call compareTo on them.
     */
    private static class BpeSortData {

        final Integer matchedLevel;
        final Float matchedProb;
        final String saToken;
        final List<WordWithProb> tokenProbs;
        boolean awardedByType = false;

        public BpeSortData(int matchedLevel, float matchedProb, String saToken, List<WordWithProb> tokenProbs) {
            this.matchedLevel = matchedLevel;
            this.matchedProb = matchedProb;
            this.saToken = saToken;
            this.tokenProbs = tokenProbs;
        }
    }

    /**
     * Holds one result: get blocks until set releases the permit, then puts the permit back so
     * later get calls return at once.
     */
    static class Future<T> {
        final Semaphore ready = new Semaphore(0);
        T v;

        public void set(T v) {
            this.v = v;
            ready.release();
        }

        public T get() {
            ready.acquireUninterruptibly();
            ready.release();
            return v;
        }
    }
}
