/*
 * Reorders IntelliJ completion lookup items so that items marked as aiXcoder predictions come
 * first, and builds a version-specific CompletionFinalSorter by reflection. get() picks a class
 * name from the user predict info's ide_type, and createObj constructs it with this object and the
 * wrapped sorter, so the loaded class can call back into sort(). Each sort() call first records
 * timing and adopts the opening items. When the plugin is disabled, it logs and returns the list
 * unchanged. Otherwise it hooks the pending prediction future and hands the list to newSort
 * together with the image list stored on the editor.
 */
package com.fenbelor.aixcoder.completionContributor.sorter;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.intellij.codeInsight.completion.CompletionFinalSorter;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.util.Computable;
import com.fenbelor.LookupMySorter;
import com.fenbelor.aixcoder.completionContributor.AnyLastCompletionContributor;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.enterprise.PredictEnterprise;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.eventBus.adopt.AdoptFactory;
import com.fenbelor.aixcoder.eventBus.adopt.AdoptLookupListener;
import com.fenbelor.aixcoder.eventBus.log.CodeLog;
import com.fenbelor.aixcoder.eventBus.log.CodeType;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.ProportionCompletion;
import com.fenbelor.aixcoder.listener.Aix;
import com.fenbelor.aixcoder.listener.MyKeyListener;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * 排序SorterService
 */
public class MyCompletionFinalSorter implements LookupMySorter {

    /**
     * Static, so it is shared by every instance: the constructor resets it to 0 and the first
     * sort() afterwards stamps the current time.
     */
    public static long predictTime;
    private static final Logger logger = Logger.getInstance(MyCompletionFinalSorter.class);

    final CompletionFinalSorter completionFinalSorter;
    final CompletionParameters parameters;

    /**
     * Set only on the disabled path. While it is still 0, the accuracy and code logs are written,
     * so they go out on the first disabled-path call of this instance.
     */
    long lastTime = 0;
    /**
     * Makes sure ProportionCompletion.onPredict is reported at most once per instance.
     */
    boolean flag = true;
    /**
     * While 0, the current items have not yet been handed to AdoptFactory; the first sort() call
     * sets it so the hand-off happens once.
     */
    long alertTime = 0;

    public MyCompletionFinalSorter(CompletionFinalSorter completionFinalSorter, CompletionParameters parameters) {
        this.completionFinalSorter = completionFinalSorter;
        this.parameters = parameters;
        predictTime = 0;
    }


    /**
     * Requires user predict info to contain ide_type, because contains() is called on it directly.
     * For example, "2020.2" matches neither 2017, 2018 nor 2019, reaches the 2020 branch and loads
     * the _2019 class. May return null when createObj fails.
     */
    public CompletionFinalSorter get() {
        Map<String, String> map = ApplicationConfig.getInstance().getUserPredictInfo();
        String ide_type = map.get("ide_type");
        if (ide_type.contains("2017")) {
            return createObj("com.fenbelor._2017.sort.MyCompletionFinalSorter");
        } else if (ide_type.contains("2018")) {
            return createObj("com.fenbelor._2018.sort.MyCompletionFinalSorter");
        } else if (ide_type.contains("2019")) {
            return createObj("com.fenbelor._2019.sort.MyCompletionFinalSorter");
        } else if (ide_type.contains("2020")) {
            return createObj("com.fenbelor._2019.sort.MyCompletionFinalSorter");
        } else {
            //默认使用2019的代码
            return createObj("com.fenbelor._2019.sort.MyCompletionFinalSorter");
        }
    }

    @Override
    public List<LookupElement> sort(List<LookupElement> oldIt) {
        if (predictTime == 0) {
            predictTime = System.currentTimeMillis();
        }

        // On the first call, every item is adopted when isZhaoHang() is true; otherwise only the
        // first two are.
        if (alertTime == 0) {
            alertTime = System.currentTimeMillis();
            if (AixAppServiceConfig.getInstance().isZhaoHang()) {
                AdoptFactory.getInstance().addAll(oldIt);
            } else {
                AdoptFactory.getInstance().addAll(oldIt.stream().limit(2).collect(Collectors.toList()));
            }
        }


        // Disabled path: the list is returned untouched after logging.
        if (!ConfigState.getInstance().enabled) {
            if (lastTime == 0) {
                AnyLastCompletionContributor.systemPredictFlag = false;
                try {
                    // The cast and all logging calls sit in the try, so a non-EditorImpl editor or
                    // any logging failure is only printed and sorting still returns oldIt.
                    EditorImpl editor = (EditorImpl) parameters.getEditor();
                    List<String> collect = oldIt.stream().limit(2).map(e -> e.getLookupString()).collect(Collectors.toList());
                    AixEventBus.getInstance().accuracyLog(collect, new ArrayList<>(), editor.getCaretModel().getOffset(), editor.getVirtualFile().getPath(), editor.getDocument().getText(), editor);
                    // Items are joined with the fine-tune "joinChar", or "," when it is absent.
                    // The file path and offset are read inside read actions.
                    CodeLog.getInstance().logFile(System.currentTimeMillis(), CodeType.ALERT, String.join(CommonUtil.getFineTunes().getOrDefault("joinChar", ","), collect), ApplicationManager.getApplication().runReadAction((Computable<String>) () -> editor.getVirtualFile().getPath())
                            , ApplicationManager.getApplication().runReadAction((Computable<Integer>) () -> MyCompletionFinalSorter.this.parameters.getOffset())
                            , AdoptLookupListener.prefix(parameters));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (flag) {
                flag = false;
                //日志上报
                int offset = parameters.getEditor().getCaretModel().getOffset();
                ProportionCompletion.getInstance().onPredict(oldIt.stream().limit(2).map(e -> e.getLookupString()).collect(Collectors.toList()), offset, null);
            }
            logger.info("sort->" + lastTime);
            // Updated after the log line, so the first disabled call logs 0.
            lastTime = System.currentTimeMillis();
            return oldIt;
        }
        //异步获取反馈结果，插入到原始结果中
        if (AnyLastCompletionContributor.predictListenableFuture != null) {
            Futures.addCallback(AnyLastCompletionContributor.predictListenableFuture, new FutureCallback<PredictEnterprise>() {
                @Override
                public void onSuccess(PredictEnterprise iPredict) {
                    AnyLastCompletionContributor.insertSystemLibrary(oldIt, iPredict);
                }

                @Override
                public void onFailure(@NotNull Throwable throwable) {
                    throwable.printStackTrace();
                }
            }, AnyLastCompletionContributor.service);
            AnyLastCompletionContributor.predictListenableFuture = null;
        }

        //获取aixcoder
        List<String> images = parameters.getEditor().getUserData(AnyLastCompletionContributor.IMAGE_LIST);

        // images holds the hashCode strings of lookup elements and may be null, in which case only
        // elements that carry AIX user data are moved.
        return newSort(oldIt, images);
    }


    /**
     * 新的Lookup结构，发现aix结果时放在列表最前方
     */
    private List<LookupElement> newSort(List<LookupElement> oldIt, List<String> images) {
        // Elements are pulled out when they carry AIX data or when their hashCode string is in
        // images. Those with type > 0, or matched only through images, go to aix_short; the rest
        // go to aix_long, ordered by lookup-string length and appended after aix_short. The
        // combined list is then sorted by sortPoint and placed in front. Example: A(type 1),
        // B(plain), C(type 0, "foo()"), D(type 0, "x") gives [A, D, C, B] when no sortPoint is
        // set.
        List<LookupElement> aix_short = new ArrayList<>(2);
        List<LookupElement> aix_long = new ArrayList<>(2);
        oldIt = oldIt.stream().filter(e -> {
            Aix aix = e.getUserData(MyKeyListener.AIX);
            //不是aix的直接返回
            if (aix == null && (images == null || !images.contains(String.valueOf(e.hashCode())))) {
                return true;
            }

            //是aix的找到之后插入
            if (aix == null) {
                aix_short.add(e);
            } else if (aix.type > 0) {
                aix_short.add(e);
            } else {
                aix_long.add(e);
            }
            return false;
        }).collect(Collectors.toList());
        //aix的按照长度排好，短的在前一行
        aix_long.sort(Comparator.comparing(o -> o.getLookupString().length()));

        aix_short.addAll(aix_long);
        //按sortPoint排序后放在列表最前方
        aix_short.sort(new Comparator<LookupElement>() {
            @Override
            public int compare(LookupElement o1, LookupElement o2) {
                Integer userData_1 = o1.getUserData(MyKeyListener.sortPoint);
                Integer userData_2 = o2.getUserData(MyKeyListener.sortPoint);
                if (userData_1 != null && userData_2 != null) {
                    return userData_1.compareTo(userData_2);
                }
                return 0;
            }
        });
        oldIt.addAll(0, aix_short);
        return oldIt;
    }


    /**
     * The target class needs a public constructor taking (LookupMySorter, CompletionFinalSorter).
     * Any reflection failure is printed and yields null.
     */
    public CompletionFinalSorter createObj(String className) {
        try {
            Class clazz = Class.forName(className);
            Constructor c = clazz.getConstructor(LookupMySorter.class, CompletionFinalSorter.class);
            return (CompletionFinalSorter) c.newInstance(this, completionFinalSorter);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
