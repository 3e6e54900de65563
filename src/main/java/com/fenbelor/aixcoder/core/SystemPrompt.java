/*
 * Adds model predictions to the IDE's basic code completion popup. When the platform asks for
 * variants, the contributor checks that the plugin is running, that the prefix is non-empty and
 * that the interceptor accepts the call. It then either replays the cached predictions in the
 * static calculate list, or runs a new prediction on PredictionThreadPool. That worker captures
 * the active lookup's matcher and sorter keys by reflection, fetches predictions under the pool
 * lock, and discards them if the HttpKit time stamp changed meanwhile. It then either opens a new
 * popup or tags each prediction with sorter, matcher and statistics data and adds it to the live
 * lookup.
 */
package com.fenbelor.aixcoder.core;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionLocation;
import com.intellij.codeInsight.completion.CompletionLookupArranger;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.StatisticsWeigher;
import com.intellij.codeInsight.completion.impl.CompletionSorterImpl;
import com.intellij.codeInsight.lookup.LookupArranger;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Key;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.statistics.StatisticsInfo;
import com.intellij.psi.statistics.StatisticsManager;
import com.intellij.util.ProcessingContext;
import com.fenbelor.aixcoder.Application;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.thread.PredictionThreadPool;
import com.fenbelor.aixcoder.interce.Interceptor;
import com.fenbelor.aixcoder.interce.impl.CompletionContributorInterce;
import com.fenbelor.aixcoder.listener.MyKeyListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SystemPrompt extends CompletionContributor {
    private static Logger logger = LogManager.getLogger(SystemPrompt.class);

    /**
     * Filled by beforeCompletion on the Swing thread, so they stay null, or keep an earlier
     * lookup's keys, until that task has run.
     */
    public static Key<PrefixMatcher> myMatcherKey;
    public static Key<CompletionSorterImpl> mySorterKey = null;

    /**
     * Shared by every call: the worker assigns it, and the next fillCompletionVariants whose
     * prefix still matches its first element adds and clears it.
     */
    public static List<LookupElement> calculate = new ArrayList<>();

    public SystemPrompt() {
        // The override below never calls super, so this provider isn't invoked through it; all
        // work happens in fillCompletionVariants.
        super.extend(CompletionType.BASIC, PlatformPatterns.psiElement(), new CompletionProvider<CompletionParameters>() {
            @Override
            public void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext processingContext, @NotNull CompletionResultSet result) {
            }
        });
    }

    @Override
    public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        if (!Application.isRun()) {
            return;
        }
        LogView.build().notice("系统回调预测开始");
        Interceptor interceptor = Application.getBean(CompletionContributorInterce.class);
        if (interceptor == null) {
            return;
        }
        // An empty prefix ends the call before the interceptor or the cache is consulted.
        if (StringUtils.isEmpty(result.getPrefixMatcher().getPrefix())) {
            LogView.build().notice("空的字符串-不予预测");
            return;
        }

        // Before returning true means the call is rejected.
        if (interceptor.Before(parameters, result)) {
            LogView.build().notice("不符合拦截器规则-不予预测");
            return;
        }
        if (!calculate.isEmpty()) {
            LookupElement lookupElement = calculate.get(0);
            String cache = lookupElement.getLookupString();
            // Only the first cached element is tested: with "getName" cached, prefix "getN" adds
            // every cached element and clears the cache, while prefix "set" clears it and starts a
            // new prediction.
            if (cache.startsWith(result.getPrefixMatcher().getPrefix())) {
                LogView.build().notice("系统回调-缓存生效");
                result.addAllElements(calculate);
                MyKeyListener.getInstance().reWalk(result.getPrefixMatcher().getPrefix());
                calculate.clear();
                return;
            }
            calculate.clear();
        }
        // 进行预测
        PredictionThreadPool.build().run(() -> {
            LogView.build().notice("系统回调-开始预测");
            // Read before the worker does anything else; null when no popup is open, which later
            // chooses between opening a new popup and adding to this one.
            LookupImpl lookup = (LookupImpl) LookupManager.getActiveLookup(parameters.getEditor());
            beforeCompletion(lookup);
            try {
                // Released by open() in the finally block, so a failed request still frees the
                // pool.
                PredictionThreadPool.build().lock();
                // Snapshot of the time stamp; if another request changes it before this one
                // returns, the result is treated as stale and cleared.
                String t = HttpKit.build().getTime();
                long time = new Date().getTime();

                LogView.build().notice("系统回调-发起请求");

                // Replaces the shared list reference instead of adding to the old list.
                calculate = AutoHint.calculate();

                LogView.build().notice("系统回调-请求完成");
                if (!t.equals(HttpKit.build().getTime())) {
                    LogView.build().notice("系统回调-请求已经过期");
                    calculate.clear();
                }
                LogView.build().notice("系统回调-请求成功");
                time = new Date().getTime() - time;
                logger.info("总体响应时间:" + time);
            } catch (Exception e) {
                logger.error("请求预测异常:", e);
            } finally {
                LogView.build().notice("系统回调-准备插入系统框");
                // A copy, so the UI tasks below see a fixed list even if another call reassigns or
                // clears calculate.
                ArrayList<LookupElement> data = new ArrayList<>(calculate);
                PredictionThreadPool.build().open();
                // Returning here skips interceptor.After when there is nothing to show.
                if (data.isEmpty()) {
                    return;
                }

                // The platform popup closed while predicting, or none was open, so a new one is
                // shown. It has only the first prediction in front of the arranger's existing items.
                if (lookup == null || lookup.isLookupDisposed()) {
                    LogView.build().notice("系统回调-自己调用系统库");
                    //自己调用
                    ApplicationManager.getApplication().invokeLater(() -> {
                        LookupManager lookupManager = ApplicationConfig.getInstance().getLookupManager();
                        // For a null lookup the arranger is null, so getSystemLookupElement's
                        // field read fails inside its catch and yields an empty list; a new popup
                        // then holds only the prediction.
                        LookupArranger lookupArranger = lookup == null ? null : getLookupArranger(lookup);
                        List<LookupElement> systemLookupElement = getSystemLookupElement(lookupArranger);
                        // Only the first prediction is shown, placed ahead of the arranger's
                        // items.
                        systemLookupElement.add(0, data.get(0));
                        LookupElement[] lookupElements = new LookupElement[systemLookupElement.size()];
                        for (int i = 0; i < systemLookupElement.size(); i++) {
                            lookupElements[i] = systemLookupElement.get(i);
                        }
                        parameters.getEditor().getSelectionModel().removeSelection();
                        // Shows on the editor held by ApplicationConfig's helper, passing the key
                        // listener's getEntered() value.
                        lookupManager.showLookup(ApplicationConfig.getInstance().getEditorHelper().getEditor(), lookupElements, MyKeyListener.getInstance().getEntered());
                    });
                    PredictionThreadPool.build().open();
                    return;
                }
                // 调用系统预测
                LogView.build().notice("系统回调-异步插入系统库");
                // Building the sorter and CompletionLocation from the parameters reads PSI, so it
                // runs inside a read action.
                ApplicationManager.getApplication().runReadAction(() -> {
                    List<LookupElement> collect = data.stream().map(e -> {
                        // A fresh default sorter per element, built from the parameters and the
                        // current prefix matcher.
                        CompletionSorterImpl completionSorter = (CompletionSorterImpl) CompletionSorterImpl.defaultSorter(parameters, result.getPrefixMatcher());
                        //设置排序
                        if (mySorterKey != null) {
                            e.putUserData(mySorterKey, completionSorter);
                        } else {
                            // When no sorter key was captured, a newly created key named
                            // SORTER_KEY is used.
                            e.putUserData(Key.create("SORTER_KEY"), completionSorter);
                        }
                        if (myMatcherKey != null) {
                            e.putUserData(myMatcherKey, result.getPrefixMatcher());
                        }

                        try {
                            // The statistics key is read from StatisticsWeigher's private field so
                            // the serialized info can be stored under the same key that weigher
                            // uses.
                            Field base_statistics_info = StatisticsWeigher.class.getDeclaredField("BASE_STATISTICS_INFO");
                            base_statistics_info.setAccessible(true);
                            Key<StatisticsInfo> o = (Key<StatisticsInfo>) base_statistics_info.get(new StatisticsWeigher());
                            e.putUserData(o, StatisticsManager.serialize(CompletionService.STATISTICS_KEY, e, new CompletionLocation(parameters)));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        return e;
                    }).collect(Collectors.toList());

                    collect.forEach(o -> {
                        // Each tagged prediction joins the open lookup, matched with the current
                        // prefix.
                        lookup.addItem(o, result.getPrefixMatcher());
                    });

                    // 去除loading
                    removeLoading(getLookupArranger(lookup));
                    // The refresh is queued, not run here, so it happens after this read action.
                    updateUI(lookup);

                });
                // Runs only on the path that adds to an existing lookup, not after an empty result
                // or a new popup.
                interceptor.After(parameters, result);
            }
        });
    }

    /**
     * Reads the lookup's private myPresentableArranger field; returns null when the field can't be
     * read.
     */
    public LookupArranger getLookupArranger(LookupImpl lookup) {
        try {
            Field myPresentableArranger = LookupImpl.class.getDeclaredField("myPresentableArranger");
            myPresentableArranger.setAccessible(true);
            Object o = myPresentableArranger.get(lookup);
            return (LookupArranger) o;
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the arranger's own myItems list as stored in the field, or a new empty list when
     * reading fails for any reason, including a null arranger.
     */
    public List<LookupElement> getSystemLookupElement(LookupArranger arranger) {
        List<LookupElement> list = new ArrayList<>();
        try {
            Field myItems = LookupArranger.class.getDeclaredField("myItems");
            myItems.setAccessible(true);

            list = (List<LookupElement>) myItems.get(arranger);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Any reflection failure is printed and ignored, leaving the arranger as it was.
     */
    public void removeLoading(LookupArranger arranger) {
        try {
            Method rebuildItemCache = LookupArranger.class.getDeclaredMethod("rebuildItemCache");
            rebuildItemCache.setAccessible(true);
            rebuildItemCache.invoke(arranger);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The lookup may be disposed by the time the queued task runs, so that is checked again there.
     */
    public void updateUI(LookupImpl lookup) {
        // 在调用之前判断数据是否正常
        ApplicationManager.getApplication().invokeLater(() -> {
            if (ApplicationManager.getApplication().isDispatchThread() && !lookup.isLookupDisposed()) {
                lookup.refreshUi(true, true);
            }
        });
    }

    /**
     * The reflection runs later on the Swing thread, and the worker that calls this doesn't wait,
     * so the first predictions may be tagged before the static keys are set.
     */
    @SuppressWarnings("unchecked")
    public void beforeCompletion(final LookupImpl lookupImpl) {
        try {
            if (lookupImpl == null) {
                return;
            }
            SwingUtilities.invokeLater(() -> {
                try {
                    Field field = lookupImpl.getClass().getDeclaredField("myArranger");
                    field.setAccessible(true);
                    Object o = field.get(lookupImpl);
                    logger.info("object--->" + o.toString());
                    // A completion arranger yields both keys; a default arranger only the matcher
                    // key, so mySorterKey keeps whatever value it had before.
                    if (o instanceof CompletionLookupArranger) {
                        CompletionLookupArranger myPresentableArranger = (CompletionLookupArranger) field.get(lookupImpl);
                        Field field2 = LookupArranger.class.getDeclaredField("myMatcherKey");
                        field2.setAccessible(true);
                        // The sorter key field is looked up on the class chosen by
                        // getCompletionLookupArranger, not on CompletionLookupArranger directly.
                        Field field3 = getCompletionLookupArranger().getDeclaredField("mySorterKey");
                        field3.setAccessible(true);
                        myMatcherKey = (Key<PrefixMatcher>) field2.get(myPresentableArranger);
                        mySorterKey = (Key<CompletionSorterImpl>) field3.get(myPresentableArranger);
                    } else if (o instanceof LookupArranger.DefaultArranger) {
                        LookupArranger.DefaultArranger defaultArranger = (LookupArranger.DefaultArranger) field.get(lookupImpl);
                        Field field2 = LookupArranger.class.getDeclaredField("myMatcherKey");
                        field2.setAccessible(true);
                        Field field3 = getCompletionLookupArranger().getDeclaredField("mySorterKey");
                        field3.setAccessible(true);
                        myMatcherKey = (Key<PrefixMatcher>) field2.get(defaultArranger);
                    }
                } catch (Exception e) {
                    logger.error("反射失败", e);
                }
            });
        } catch (Exception e) {
            logger.error("反射失败2", e);
        }
    }

    /**
     * Tries the Impl class name first and falls back to CompletionLookupArranger; returns null if
     * neither loads, and the following getDeclaredField call then throws inside beforeCompletion's
     * catch.
     */
    public Class getCompletionLookupArranger() {
        Class clas = null;
        try {
            clas = Class.forName("com.intellij.codeInsight.completion.CompletionLookupArrangerImpl");

        } catch (ClassNotFoundException e) {
            System.out.println("低于2018.3-自定切换低版本");
            try {
                clas = Class.forName("com.intellij.codeInsight.completion.CompletionLookupArranger");
            } catch (ClassNotFoundException e1) {
                System.out.println("低版本也不行");
                e1.printStackTrace();
            }
        }
        return clas;
    }
}
