/*
 * Scores how related one file is to another as the sum, over words present in both, of the product
 * of the two files' word percentages, and orders scores from highest to lowest. For example, if me
 * has {a:0.5, b:0.5} and it has {a:0.2, c:0.8}, only a is shared and the score is 0.5 × 0.2 = 0.1.
 * Each term and the total are logged.
 */
package com.fenbelor.aixcoder.predict.docinfo;

import com.fenbelor.aixcoder.module.console.AixLogger;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.module.console.LogType;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class DocRelevance implements Comparable<DocRelevance> {
    private final DocInfo me;
    private final DocInfo it;

    private final double relevance;

    private final static AixLogger aixLogger = AixLogger.of(LogType.DOC_RELEVANCE);

    public DocRelevance(DocInfo me, DocInfo it) {
        this.me = me;
        this.it = it;

        HashMap<String, Double> itWordsPercentage = it.getWordsPercentage();
        //单词的词频加权平均之和
        ConsoleWindow.LogBuilder logBuilder = aixLogger.logBuilder();
        // The parallel reduce starts from 0 and merges partial sums with Double::sum, so term
        // order changes the result only by floating-point rounding; the shared log builder
        // receives lines from several threads.
        this.relevance = me.getWordsPercentage().entrySet().stream().parallel()
                .reduce(0d, (r, entry) -> {
                    String key = entry.getKey();
                    Double itPct = itWordsPercentage.get(key);
                    if (itPct == null) {
                        return r;
                    }
                    double v = entry.getValue() * itPct;
                    logBuilder.append(() -> ">> " + key + " me:" + entry.getValue() + " it:" + itPct + " v:" + v + "\n");
                    return r + v;
                }, Double::sum);
        logBuilder.append("ME: " + me.getFileName() + "\nIT: " + it.getFileName() + "\n单词相关性：" + this.relevance + "\n");
        logBuilder.logInfo();
    }

    public double getRelevance() {
        return relevance;
    }

    public DocInfo getIt() {
        return it;
    }

    @Override
    public int compareTo(@NotNull DocRelevance o) {
        // Equal pairs compare as 0; otherwise equal relevance is ordered by identity hash, so ordering
        // treats distinct pairs as equal only on a hash collision.
        if (me.equals(o.me) && it.equals(o.it)) {
            return 0;
        }
        // Arguments are swapped so that higher relevance sorts first.
        int cmp = Double.compare(o.relevance, this.relevance);
        if (cmp != 0) {
            return cmp;
        }
        return Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
    }

}
