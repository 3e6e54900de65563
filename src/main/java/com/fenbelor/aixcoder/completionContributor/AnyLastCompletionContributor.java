/*
 * Registers a basic completion provider, only when the local service is enabled, that merges model
 * predictions with the platform's own completion items. For each request, MyFillCompletionVariants
 * either uses a prepared prediction list stored on the editor under myLocalAixList, or starts an
 * asynchronous prediction on a shared ten-thread pool through loadModelProvider. A second task
 * waits 300 ms and passes the finished prediction to insertSystemLibrary. That method ranks the
 * results, logs them, drops those already among the system items, and then shows or opens the
 * popup on the UI thread. Requests share state through static fields: the pending future, the
 * cached elements, CommonUtil.first and the counters in AutoHint_local.
 */
package com.fenbelor.aixcoder.completionContributor;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.ui.ExpandedItemListCellRendererWrapper;
import com.intellij.util.ProcessingContext;
import com.fenbelor.aixcoder.completionContributor.completion.CachePrefixMatcher;
import com.fenbelor.aixcoder.completionContributor.completion.ErrorRecoveryPrefixMatcher;
import com.fenbelor.aixcoder.completionContributor.lookupCellRenderer.MyLookupCellRenderer;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.enterprise.AixConfig;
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
import com.fenbelor.aixcoder.predict.PredictFactory;
import com.fenbelor.aixcoder.core.FillElement;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.swing.ListCellRenderer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AnyLastCompletionContributor extends CompletionContributor {
    /**
     * Editor user-data key holding the completion prefix seen when the last request passed the
     * skip checks.
     */
    public static final Key<String> CURRENT_PREFIX = new Key<>("current_prefix");
    /**
     * Editor key for the hash-code strings of system items that matched a prediction; reset to
     * null at each request and set by setIcon only when a lookup list is active.
     */
    public static final Key<List<String>> IMAGE_LIST = new Key<>("IMAGES_LIST");
    /**
     * 缓存最近一次补全项
     */
    public static volatile List<LookupElement> cachedLookupElements = new ArrayList<>();
    /**
     * One pool of ten threads runs both the prediction task and the 300 ms follow-up task; the
     * decorator makes submit return a ListenableFuture.
     */
    public static final ListeningExecutorService service = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(10));
    /**
     * The prediction in flight. Each new request replaces it, and the delayed task compares hash
     * codes to tell whether its own prediction is still the latest.
     */
    public static volatile ListenableFuture<PredictEnterprise> predictListenableFuture = null;
    /**
     * Set to true on every call to MyFillCompletionVariants, before the enabled check.
     */
    public static volatile boolean systemPredictFlag = false;
    /**
     * True until the first delayed task finds its prediction current; that first run only clears
     * the flag and inserts nothing.
     */
    static boolean FirstStart = true;
    private static final Logger logger = Logger.getInstance(AnyLastCompletionContributor.class);


    /**
     * The local-service setting is read once here, so changing it later neither adds nor removes
     * this provider.
     */
    public AnyLastCompletionContributor() {
        if (CommonUtil.isLocalServiceEnabled()) {
            extend(CompletionType.BASIC, PlatformPatterns.psiElement(), new CompletionProvider<CompletionParameters>() {
                @Override
                protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext processingContext, @NotNull CompletionResultSet result) {
                    Editor editor = parameters.getEditor();
                    // Clears the predict status and image list before each run so values from an
                    // earlier request are not read.
                    editor.putUserData(RemoteView.PREDICT_STATUS, null);//补全开始结束状态
                    parameters.getEditor().putUserData(IMAGE_LIST, null);
                    MyFillCompletionVariants(parameters, result);
                }
            });
        }

    }

    /**
     * 插入系统优先级的推荐列表
     */
    public static void insertSystemLibrary(List<LookupElement> systemData,
                                           PredictEnterprise iPredict) {
        // System items are appended to CommonUtil.first even when iPredict is null;
        // loadModelProvider clears that list before each new prediction.
        CommonUtil.first.addAll(systemData);
        if (iPredict == null) {
            return;
        }
        // Ranking and logging run on a pooled thread; all popup changes are posted back to the UI
        // thread with invokeLater.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            List<LookupElement> calculate = iPredict.calculate(systemData);
            // The cache gets its own copy of the ranked list.
            cachedLookupElements = new ArrayList<>(calculate);
            CurrentEditorImpl currentEditorImpl = iPredict.getLocal().getCurrentEditorImpl();
            String fileid = ApplicationConfig.getInstance().getRequestParameters().get("fileid");
            String beforeCursorText = currentEditorImpl.getBeforeCursorText();
            statLog(systemData,
                    iPredict,
                    calculate,
                    currentEditorImpl,
                    fileid,
                    beforeCursorText);
            if (calculate.size() > 0) {
                for (int i = 0; i < calculate.size(); i++) {
                    // Each ranked item stores its position as sortPoint, e.g. the third item gets
                    // 2.
                    calculate.get(i).putUserData(MyKeyListener.sortPoint, i);
                }
                //判断补全框是否显示
                LookupImpl activeLookup = (LookupImpl) LookupManager.getActiveLookup(iPredict.getLocal().getCompletionParameters().getEditor());
                List<String> images = new ArrayList<>(2);
                // filter drops each prediction equal to a system item and records that item's hash
                // in images, so only predictions not already in the system list are passed to
                // show.
                List<LookupElement> filter = filter(calculate, systemData, images);
                setIcon(iPredict.getLocal().getCompletionParameters(),
                        images,
                        systemData.stream().limit(20).collect(Collectors.toList())
                );
                ApplicationManager.getApplication().invokeLater(() -> {
                    if (activeLookup != null) {
                        // With a popup already open, only the filtered predictions are added; with
                        // none open, the full ranked list is given to open.
                        AnyCompletionContributor.show(filter, null, null, 0);
                    } else {
                        Editor editor = iPredict.getLocal().getCompletionParameters().getEditor();
                        // After a backspace, the popup is reopened only if the character before
                        // the caret is not blank, so deleting back to whitespace opens nothing.
                        if (MyKeyListener.keyCode != KeyEvent.VK_BACK_SPACE) {
                            OpenCompletionContributor.open(editor, calculate);
                        } else {
                            String text = editor.getDocument().getText();
                            // The caret offset is read inside a read action. The substring up to
                            // it is the text before the caret, whatever the variable name says.
                            int caretOffset = (int) ApplicationManager.getApplication().runReadAction((Computable<Integer>) () -> editor.getCaretModel().getOffset());
                            String afterCursorText = text.substring(0, caretOffset);
                            if (afterCursorText.length() > 0) {
                                // The last character before the caret; a space or newline here
                                // means no popup is opened.
                                String substring = afterCursorText.substring(afterCursorText.length() - 1);
                                if (StringUtils.isNotBlank(substring)) {
                                    OpenCompletionContributor.open(editor, calculate);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the shown candidates to the event-bus accuracy log, the adoption tracker, the code log
     * and ProportionCompletion. Returns at once when the event bus is disabled.
     */
    private static void statLog(List<LookupElement> systemData,
                                PredictEnterprise iPredict,
                                List<LookupElement> calculate,
                                CurrentEditorImpl currentEditorImpl,
                                String fileid,
                                String beforeCursorText) {
        if (!AixEventBus.getInstance().isEnable()) {
            return;
        }
        ArrayList<LookupElement> lookupElements1 = new ArrayList<>(calculate);
        // When isZhaoHang() holds, all system items are added; otherwise only the first two. E.g.
        // 3 predictions and 10 system items give 13 strings in the first case and 5 in the second.
        if (AixAppServiceConfig.getInstance().isZhaoHang()) {
            lookupElements1.addAll(systemData);
        } else {
            lookupElements1.addAll(systemData.stream().limit(2).collect(Collectors.toList()));
        }
        List<String> collect = lookupElements1.stream().map(LookupElement::getLookupString).collect(Collectors.toList());
        AixEventBus.getInstance().accuracyLog(collect,
                calculate.size() == 0 ? collect : calculate.stream().map(LookupElement::getLookupString).collect(Collectors.toList()),
                currentEditorImpl.getCaretOffset(),
                fileid,
                beforeCursorText,
                currentEditorImpl.getEditor());
        AdoptFactory.getInstance().addAll(lookupElements1);
        // The editor is cast to EditorImpl to reach its virtual file path, and that read runs
        // inside a read action.
        String path = ApplicationManager.getApplication().runReadAction((Computable<String>) () -> ((EditorImpl) currentEditorImpl.getEditor()).getVirtualFile().getPath());

        CodeLog.getInstance().logFile(System.currentTimeMillis(),
                CodeType.ALERT,
                String.join((CharSequence) CommonUtil.getFineTunes().getOrDefault("joinChar", ","), collect),
                path,
                ApplicationManager.getApplication().runReadAction(new Computable<Integer>() {
                    @Override
                    public Integer compute() {
                        return currentEditorImpl.getCaretOffset();
                    }
                }),
                AdoptLookupListener.prefix(iPredict.getLocal().getCompletionParameters())
        );
        // size is the prediction count plus one, or 1 when there are none. E.g. 3 predictions give
        // 4, so ProportionCompletion gets the three predictions and the first system item; with
        // none it gets only the first system item.
        int size = (calculate.size() == 0) ? 1 : calculate.size() + 1;
        List<LookupElement> lookupElements = new ArrayList<>(calculate);
        lookupElements.addAll(systemData);
        int offset = ApplicationManager.getApplication().runReadAction((Computable<Integer>) () -> iPredict.getLocal().getCompletionParameters().getEditor().getCaretModel().getOffset());
        // The prefix is taken from the result set kept in the prediction's local state, not from
        // the editor key.
        String prefix = iPredict.getLocal().getCompletionResultSet().getPrefixMatcher().getPrefix();


        ProportionCompletion.getInstance().onPredict(
                lookupElements.stream().limit(size).map((e) -> e.getLookupString()).collect(Collectors.toList()),
                offset,
                prefix
        );
    }

    /**
     * 清空预测数据
     */
    public static void clearPredict(CurrentEditorImpl currentEditor) {
        // Resets the shared AutoHint_local state before a new prediction. It stores the caret
        // offset, empties the result lists, sets calculateFlag, drops getAllResults and records
        // the start time.
        AutoHint_local.dangqian = currentEditor.getCaretOffset();
        AutoHint_local.top.clear();
        AutoHint_local.topProbability.clear();
        AutoHint_local.sorts.clear();
        AutoHint_local.allResults.clear();
        AutoHint_local.calculateFlag = true;
        AutoHint_local.getAllResults = null;
        AutoHint_local.calculate_time = System.currentTimeMillis();
    }

    /**
     * 过滤系统库中已有的预测结果
     */
    public static List<LookupElement> filter(List<LookupElement> calculate,
                                             List<LookupElement> systemList,
                                             List<String> images) {
        // A null or empty prediction list yields a new empty list, and images is left untouched.
        if (calculate == null || calculate.isEmpty()) {
            return new ArrayList<>();
        }
        return calculate.stream().filter(e -> {
                    String lookupString = e.getLookupString().trim();
                    // A trailing "()" is removed, so a prediction "size()" matches a system item
                    // "size".
                    if (lookupString.endsWith("()")) {
                        lookupString = lookupString.substring(0, lookupString.length() - 2);
                    }
                    Aix aix = e.getUserData(MyKeyListener.AIX);
                    String finalLookupString = lookupString;
                    for (LookupElement lookupElement : systemList) {
                        String s = lookupElement.getLookupString();
                        // Only the first equal system item counts. It receives the prediction's
                        // AIX data and its hash goes into images; for a prediction type other than
                        // 0 it also takes the prediction's sortPoint. The prediction itself is
                        // then dropped.
                        if (s.equals(finalLookupString)) {
                            lookupElement.putUserData(MyKeyListener.AIX, aix);
                            ApplicationManager.getApplication().runReadAction((Runnable) () -> {
                                images.add(String.valueOf(lookupElement.hashCode()));
                            });
                            // A prediction that matches a system item must wrap a FillElement,
                            // because getObject() is cast to it here.
                            if (((FillElement) e.getObject()).getType() != 0) {
                                lookupElement.putUserData(MyKeyListener.sortPoint, e.getUserData(MyKeyListener.sortPoint));
                            }
                            return false;
                        }
                    }
                    return true;
                }
        ).collect(Collectors.toList());
    }

    /**
     * 设置待展示list的图标
     */
    public static void setIcon(CompletionParameters parameters, List<String> images, List<LookupElement> systemList) {
        // Any exception is printed and swallowed, so a failure leaves the popup with its current
        // renderer.
        try {
            LookupImpl activeLookup = (LookupImpl) LookupManager.getActiveLookup(parameters.getEditor());
            // Without an active lookup or list, the method returns before storing images on the
            // editor.
            if (activeLookup == null) {
                return;
            }
            if (activeLookup.getList() == null) {
                return;
            }
            parameters.getEditor().putUserData(IMAGE_LIST, images);
            ListCellRenderer cellRenderer = activeLookup.getList().getCellRenderer();
            // The current renderer is wrapped by MyLookupCellRenderer, and the cast requires an
            // ExpandedItemListCellRendererWrapper. Each call wraps whatever renderer is set at
            // that moment.
            activeLookup.getList().setCellRenderer(new MyLookupCellRenderer(images, systemList).build((ExpandedItemListCellRendererWrapper) cellRenderer));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one completion request. It skips disabled or unsupported editors, then either uses a
     * prepared prediction list or starts a model prediction.
     */
    public void MyFillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        systemPredictFlag = true;
        if (!ConfigState.getInstance().enabled) {
            return;
        }
        // The cache is set to null, not emptied, before the skip check, so a skipped request
        // leaves no items from the previous one.
        cachedLookupElements = null;
        Editor editor = parameters.getEditor();
        if (extracted(editor)) return;
        editor.putUserData(CURRENT_PREFIX, result.getPrefixMatcher().getPrefix());
        String localAix = editor.getUserData(MyKeyListener.myLocalAix);
        List<LookupElement> localAixList = editor.getUserData(MyKeyListener.myLocalAixList);
        // A prepared list on the editor is used once. myLocalAix is reset to "0" and the list
        // cleared, so the next request runs the model instead.
        if (localAixList != null) {
            editor.putUserData(MyKeyListener.myLocalAix, "0");
            editor.putUserData(MyKeyListener.myLocalAixList, null);
            List<LookupElement> systemData = new ArrayList<>();
            // Items from the remaining contributors are only collected here, because the consumer
            // does not forward them to result.
            result.runRemainingContributors(parameters, completionResult -> {
                LookupElement lookupElement = completionResult.getLookupElement();
                systemData.add(lookupElement);
            }, true);
            // Lookup strings of items whose errorRecovery data is "6" are given to
            // ErrorRecoveryPrefixMatcher along with the current prefix.
            List<String> collect = localAixList.stream().filter(e -> "6".equals(e.getUserData(MyKeyListener.errorRecovery)))
                    .map(LookupElement::getLookupString).collect(Collectors.toList());
            result = result.withPrefixMatcher(new ErrorRecoveryPrefixMatcher(
                    result.getPrefixMatcher().getPrefix(),
                    collect));
            List<String> images = new ArrayList<>();
            List<LookupElement> filter = filter(localAixList, systemData, images);
            cachedLookupElements = new ArrayList<>(filter);
            setIcon(parameters,
                    images,
                    systemData.stream().limit(20).collect(Collectors.toList())
            );
            // sortPoint follows the filtered order, starting at 0.
            for (int i = 0; i < filter.size(); i++) {
                filter.get(i).putUserData(MyKeyListener.sortPoint, i);
            }
            if (filter.size() > 0) {
                result.addAllElements(filter);
            }
        } else {
            loadModelProvider(parameters, result);
        }
        // localAix was read before the reset to "0", so a "1" from the start of this request still
        // selects the first popup item.
        if ("1".equals(localAix)) {
            LookupImpl activeLookup = (LookupImpl) LookupManager.getActiveLookup(parameters.getEditor());
            if (activeLookup != null) {
                ApplicationManager.getApplication().invokeLater(() -> {
                    activeLookup.getList().setSelectedIndex(0);
                    CommonUtil.setFocusDegree(activeLookup);
                });
            }


        }
    }

    /**
     * 是否跳过预测
     */
    public static boolean extracted(Editor editor) {
        // Returns true to skip prediction; it skips first whenever the editor is non-null and the
        // key listener reports itself available.
        if (editor != null && MyKeyListener.getInstance().isAvailable()) {
            return true;
        }
        // jupyter
        CurrentEditorImpl currentEditor1 = new CurrentEditorImpl(editor);
        if (currentEditor1.getLang().equals("ipynb")) { // jupyter lab
            String beforeCursorText = currentEditor1.getBeforeCursorText();
            String[] split = beforeCursorText.split("\n");
            // For notebooks, lines before the caret are scanned from the last back to index 1,
            // stopping at the nearest "#%%" line. A bare "#%%" lets prediction go on, while e.g.
            // "#%% [markdown]" skips it.
            for (int i = split.length - 1; i > 0; i--) {
                String line = split[i].trim();
                if (line.trim().startsWith("#%%")) {
                    if (!line.trim().equals("#%%")) {
                        System.out.println("不是代码块");
                        return true;
                    }
                    break;
                }
            }
            String beforeCursorTextLine = currentEditor1.getBeforeCursorTextLine().trim();
            // Lines starting with "!" or "%" are skipped.
            if (beforeCursorTextLine.startsWith("!") || beforeCursorTextLine.startsWith("%")) {
                System.out.println("不是代码块");
                return true;
            }
        }
        // In enterprise mode, prediction is skipped when the enterprise config file does not
        // exist.
        if (AixAppServiceConfig.getInstance().isEnterprise() && !AixConfig.getEnterpriseConfigPath().toFile().exists()) {
            logger.info("企业版如果没有企业配置文件不发起预测");
            return true;
        }
        Optional<String> suffixName = currentEditor1.getSuffixName();
        // Files without a suffix or with suffix "vue" are skipped, and so is any editor whose
        // getExt() is empty.
        if (!suffixName.isPresent() || suffixName.get().equals("vue")) {
            return true;
        }
        return !currentEditor1.getExt().isPresent();
    }

    public void loadModelProvider(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        // A previous prediction is cancelled with interruption, so only the latest request keeps a
        // pending future.
        if (predictListenableFuture != null) {
            predictListenableFuture.cancel(true);
            predictListenableFuture = null;
        }
        predictListenableFuture = service.submit(() -> {
            try {
                // The editor wrapper is built inside a read action because this runs on a pool
                // thread.
                CurrentEditorImpl currentEditor = ApplicationManager.getApplication().runReadAction((Computable<CurrentEditorImpl>) () -> new CurrentEditorImpl(parameters.getEditor()));
                CommonUtil.first.clear();
                clearPredict(currentEditor);
                AutoHint_local.findIdeaMethods();
                PredictEnterprise predictEnterprise;
                if (!AixAppServiceConfig.getInstance().isEnterprise()) {
                    predictEnterprise = new PredictEnterprise(PredictFactory.getInstance().getPredict(currentEditor, parameters, result, new CachePrefixMatcher(result.getPrefixMatcher().getPrefix())), null);
                } else {
                    predictEnterprise = new PredictEnterprise(PredictFactory.getInstance().getPredict(currentEditor, parameters, result, new CachePrefixMatcher(result.getPrefixMatcher().getPrefix())), null);
                }
                predictEnterprise.predict();
                return predictEnterprise;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        });
        // 300ms 后若仍是同一次预测，则插入预测结果
        if (predictListenableFuture != null) {
            // This hash code identifies the prediction just submitted. If a newer request replaces
            // the field within 300 ms, the check below fails and the stale result is not inserted.
            int hashCode = predictListenableFuture == null ? 0 : predictListenableFuture.hashCode();
            service.submit(() -> {
                try {
                    Thread.sleep(300);
                    if (predictListenableFuture != null && predictListenableFuture.hashCode() == hashCode) {
                        if (FirstStart) {
                            FirstStart = false;
                            logger.debug("FirstStart = true");
                        } else {
                            try {
                                logger.debug("AnyLastCompletionContributor.predictListenableFuture != null insertSystemLibrary");
                                // get() blocks this pool thread until the prediction finishes.
                                PredictEnterprise iPredict = predictListenableFuture.get();
                                // An empty system list is passed, so filter removes nothing and
                                // all ranked predictions are offered.
                                insertSystemLibrary(new ArrayList<>(), iPredict);
                                // Cleared so the next request does not cancel a prediction that
                                // has already been used.
                                predictListenableFuture = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        logger.debug("AnyLastCompletionContributor.predictListenableFuture != null && AnyLastCompletionContributor.predictListenableFuture.hashCode() == hashCode  不成立");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });
        } else {
            logger.info("predictEnterprise == null");
        }
    }
}
