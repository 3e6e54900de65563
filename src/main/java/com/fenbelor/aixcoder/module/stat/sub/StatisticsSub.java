/*
 * Bridges event-bus messages to the statistics and prediction-logging singletons: each @Subscribe
 * method takes one event type, reads its fields and passes them on to PredictLog, to
 * StatisticsFactory, or to both in the case of keystrokes. The class keeps no state of its own, so
 * every call goes straight to the objects returned by getInstance(). EventBus invokes these
 * methods only after an instance has been registered with it, and each one asks for
 * ThreadMode.MAIN delivery.
 */
package com.fenbelor.aixcoder.module.stat.sub;

import com.fenbelor.aixcoder.module.stat.PredictLog;
import com.fenbelor.aixcoder.module.stat.StatisticsFactory;
import com.fenbelor.common.evnet.AccuracyLogMessageEvent;
import com.fenbelor.common.evnet.AdoptionLogMessageEvent;
import com.fenbelor.common.evnet.CoderLogMessageEvent;
import com.fenbelor.common.evnet.DocumentChangedMessageEvent;
import com.fenbelor.common.evnet.ExecuteMessageEvent;
import com.fenbelor.common.evnet.KeystrokeLogMessageEvent;
import com.fenbelor.common.evnet.MatcherMessageEvent;
import com.fenbelor.common.evnet.RecommendLogMessageEvent;
import com.fenbelor.common.evnet.StatisticsUpdateMessageEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StatisticsSub {

    /**
     * Forwards the message and file path to the code log; this handler always passes 0 as the
     * third argument.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCodeLog(CoderLogMessageEvent coderLogMessageEvent) {
        String messageLog = coderLogMessageEvent.getMessage();
        String path = coderLogMessageEvent.getPath();
        PredictLog.getInstance().coderLog(messageLog, path, 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccuracyLog(AccuracyLogMessageEvent accuracyLogMessageEvent) {
        // Arguments are passed by position, so their order must match the accuracyLog parameter
        // order; if two parameters share a type, swapping their getters would still compile but
        // log the wrong fields.
        PredictLog.getInstance().accuracyLog(accuracyLogMessageEvent.getSystemTopOne(),
                accuracyLogMessageEvent.getAixcoderTopOne(),
                accuracyLogMessageEvent.getOffset(),
                accuracyLogMessageEvent.getFileid(),
                accuracyLogMessageEvent.getText(),
                accuracyLogMessageEvent.getLookupImplCode(),
                accuracyLogMessageEvent.getPath(),
                accuracyLogMessageEvent.getDocument(),
                accuracyLogMessageEvent.getEditor(),
                accuracyLogMessageEvent.getTime());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecommendLog(RecommendLogMessageEvent recommendLogMessageEvent) {
        PredictLog.getInstance().
                recommendLog(recommendLogMessageEvent.getPredictFillElements(),
                        recommendLogMessageEvent.getLookupImplCode(),
                        recommendLogMessageEvent.getPath());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdoptionLog(AdoptionLogMessageEvent adoptionLogMessageEvent){
        PredictLog.getInstance().
                adoptionLog(adoptionLogMessageEvent.getPredictFillElement(),
                        adoptionLogMessageEvent.getPrefix(),
                        adoptionLogMessageEvent.getLookupImplCode(),
                        adoptionLogMessageEvent.getPath());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeystrokeLog(KeystrokeLogMessageEvent keystrokeLogMessageEvent){
        // A keystroke feeds two sinks: the prediction log gets the key event with its path, then
        // StatisticsFactory gets the same key event without the path.
        PredictLog.getInstance().keystrokeLog(keystrokeLogMessageEvent.getKeyEvent(),
                keystrokeLogMessageEvent.getPath());
        StatisticsFactory.getInstance().keyPressed(keystrokeLogMessageEvent.getKeyEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDocumentChanged(DocumentChangedMessageEvent documentChangedMessageEvent){
        // Document edits never reach PredictLog; only StatisticsFactory sees them, together with
        // the editor and file path.
        StatisticsFactory.getInstance().documentChanged(
                documentChangedMessageEvent.getEvent(),
                documentChangedMessageEvent.getEditor(),
                documentChangedMessageEvent.getPath());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoExecute(ExecuteMessageEvent executeMessageEvent){
        // Hands the executed action to StatisticsFactory along with the editor, the sort list, the
        // typed prefix and the path, in that order.
        StatisticsFactory.getInstance().doExecute(executeMessageEvent.getAction(),
                executeMessageEvent.getEditor(),
                executeMessageEvent.getSortList(),
                executeMessageEvent.getPrefix(),
                executeMessageEvent.getPath());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdate(StatisticsUpdateMessageEvent event) {
        // A clean update sends the full session data (enable flag, uuid, user name, plugin
        // version, IDE type and update URL) to updateData, and isClean() is always true in that
        // call because this branch tested it; otherwise only the path goes to updateDataNew.
        if (event.isClean()) {
            PredictLog.getInstance().updateData(event.isOpenAix(), event.getUuid()
                    , event.getUserName(), event.getPluginVersion(), event.getPath()
                    , event.isClean(), event.getIdeType(), event.getUpdateUrl());
        } else {
            PredictLog.getInstance().updateDataNew(event.getPath());
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatcherMessageEvent(MatcherMessageEvent matcherMessageEvent) {
        // The whole event object is handed over, so PredictLog reads whichever of its fields it
        // needs.
        PredictLog.getInstance().onMatcherMessageEvent(matcherMessageEvent);
    }
}
