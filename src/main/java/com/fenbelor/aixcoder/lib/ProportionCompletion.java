/*
 * Forwards editor text changes and prediction lists to AixEventBus through a shared instance, and
 * also carries a local replay harness that drives a Matcher directly. The harness in main reads
 * logged prediction and change events, merges them by timestamp and replays them, printing each
 * call and the final matched character count. test checks one set of predictions and one change
 * against an expected count. getInstance gives the instance its own Matcher on the first call, and
 * matchedChars then reads that Matcher.
 */
package com.fenbelor.aixcoder.lib;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.listener.MyKeyListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ProportionCompletion {

    static final ProportionCompletion proportionCompletion= new ProportionCompletion();
    Matcher matcher;
    static Matcher m;



    /**
     * Creates the Matcher lazily on the first call. matchedChars depends on this call having
     * happened, or it reads a null matcher.
     */
    public static ProportionCompletion getInstance() {

        if (proportionCompletion.matcher==null){
            proportionCompletion.matcher=new Matcher();
        }


        return proportionCompletion;
    }


    /**
     * Needs m to be set first, as main does. Every prediction starts at offset 75, so "ab" covers
     * 75 to 77. If the count differs from expected, this throws AssertionError.
     */
    static void test(String s, int expected, String... predictions) {
        List<Prediction> x = Arrays.stream(predictions).map(text -> new Prediction(75, text)).collect(Collectors.toList());
        m.onPredict(x);
        m.onChange(s);
        if (m.matchedChars != expected)
            throw new AssertionError();
        System.out.println(m.matchedChars + " chars matched in total");
    }

    /**
     * Each input line is a JSON object. Predictions carry time, start and text; changes carry
     * time, offset and text.
     */
    public static void main(String[] args) throws IOException {

        m = new Matcher();

        List<String> list = Files.readAllLines(Paths.get("C:\\Users\\devuser\\Desktop\\jetbrains\\aixcoder\\predictionListLog\\predictionListLog.data"));
        ArrayList<TimedEvent> events = new ArrayList<>();
        list.forEach(e -> {
            JSONObject jsonObject = JSON.parseObject(e);
            long time = jsonObject.getLongValue("time");
            Prediction prediction = new Prediction(jsonObject.getInteger("start"), jsonObject.getString("text"));

            events.add(new PredictEvent(time, prediction));
        });
        Files.readAllLines(Paths.get("C:\\Users\\devuser\\Desktop\\jetbrains\\aixcoder\\changeTextListLog\\changeTextListLog.data"))
                .forEach(e -> {
                    JSONObject jsonObject = JSON.parseObject(e);
                    long time = jsonObject.getLongValue("time");
                    Integer offset = jsonObject.getInteger("offset");
                    String text = jsonObject.getString("text");
                    events.add(new ChangeEvent(time, offset, text));
                });
        // List.sort is stable, so events with equal time keep predictions ahead of changes,
        // because predictions were added first.
        events.sort(Comparator.comparingLong(a -> a.time));


        for (TimedEvent e : events) {
            if (e.eventType == EventType.Change) {
                ChangeEvent e1 = (ChangeEvent) e;
                m.onChange(e1.offset, e1.text);
                // Echoes the replayed call as a Java statement, escaping newlines and double
                // quotes in the change text.
                System.out.printf(
                        "m.onChange(%s, \"%s\");\n",
                        e1.offset,
                        e1.text.replaceAll("\\n", "\\\\n").replaceAll("\"", "\\\\\""));
            } else {
                PredictEvent e1 = (PredictEvent) e;
                m.onPredict(Collections.singletonList(e1.prediction));
                System.out.printf("m.onPredict(Collections.singletonList(new Prediction(%s, \"%s\")));\n", e1.prediction.start,
                        e1.prediction.text);
            }
        }
        System.out.println(m.matchedChars);
    }



    public void onChange(int offset, String text) {
        AixEventBus.getInstance().Matcher(offset, text);

    }

    /**
     * A null matchPrefix is replaced by the current prefix from MyKeyListener before the call is
     * forwarded.
     */
    public void onPredict(List<String> strings, int offset, String matchPrefix) {

        if (matchPrefix == null) {
            matchPrefix = MyKeyListener.getInstance().prefix();
        }
        AixEventBus.getInstance().Matcher(strings, offset, matchPrefix);

    }

    public int matchedChars() {
        return matcher.matchedChars;

    }

    enum EventType {
        Predict, Change
    }

    /**
     * The eventType tag lets the replay loop pick the subclass to cast to.
     */
    static class TimedEvent {
        final long time;

        final EventType eventType;

        public TimedEvent(long time, EventType eventType) {
            this.time = time;
            this.eventType = eventType;
        }
    }

    static class PredictEvent extends TimedEvent {
        final Prediction prediction;

        public PredictEvent(long time, Prediction prediction) {
            super(time, EventType.Predict);
            this.prediction = prediction;
        }
    }

    static class ChangeEvent extends TimedEvent {
        final int offset;
        final String text;

        public ChangeEvent(long time, int offset, String text) {
            super(time, EventType.Change);
            this.offset = offset;
            this.text = text;
        }
    }
}
