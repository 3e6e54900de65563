/*
 * Turns the completion server's JSON reply into ranked FillElement suggestions for the Java
 * editor. response parses each reply object and builds one long multi-token suggestion with
 * longResults. It then puts single-token suggestions in front of it. These come from the server's
 * "sort" array or, when static filtering is on, from a local re-ranking of the IDE's own lookup
 * items by SortNew against a downloaded vocabulary. Type weighting calls non-public IDE completion
 * methods that findIdeaMethods looks up by reflection and caches in static fields.
 * prioritizedItems reads long_tokens, which longResults writes, so longResults must run first in
 * each pass.
 */
package com.fenbelor.aixcoder.predict.local.java;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.psi.PsiElement;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.lib.TokenUtils;
import com.fenbelor.aixcoder.listener.MyKeyListener;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.module.common.bus.AnalysisBus;
import com.fenbelor.aixcoder.module.common.bus.BusNeedClassInfo;
import com.fenbelor.aixcoder.predict.IResponse;
import com.fenbelor.aixcoder.quote.Quote;
import com.fenbelor.aixcoder.staticAnalysis.SortData;
import com.fenbelor.aixcoder.staticAnalysis.SortNew;
import com.fenbelor.aixcoder.staticAnalysis.Vocab;
import com.fenbelor.aixcoder.staticAnalysis.VocabType;
import com.fenbelor.aixcoder.core.FillElement;
import com.fenbelor.common.PredictFillElement;

import java.awt.event.KeyEvent;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class JavaLocalResponse implements IResponse {
    /**
     * Placeholder tokens that longResults counts as one key each toward keySize, instead of by
     * their text length.
     */
    public static final List<String> filter = Arrays.asList("<char>", "<float>", "<double>", "<int>",
            "<long>", "<str>", "<bool>", "<null>", "<BREAK>", "<ENTER>");

    /**
     * Reflected IDE handles, null until findIdeaMethods succeeds; prioritizedItems skips all type
     * matching while getExpectedTypesWithDfa is null.
     */
    static Method JavaCompletionSorting_getExpectedTypesWithDfa = null;
    static Method JavaCompletionUtil_getLookupElementType = null;
    static Method ExpectedTypeInfoClz_getType = null;
    static Method PsiTypeClz_isAssignableFrom=null;
    /**
     * Counts lookup attempts; it is incremented before each try and checked with > 5, so at most
     * six attempts are made.
     */
    static int findIdeaMethodsFailedCount = 0;
    private final static Logger logger = Logger.getInstance(JavaLocalResponse.class);
    /**
     * Number of tokens in the most recent long suggestion; prioritizedItems returns no matches
     * when it exceeds one.
     */
    int long_tokens = 0;


    /**
     * Resolves the four reflected handles from the Java plugin's class loader; the last handle set
     * serves as the success marker, so a finished lookup is never repeated.
     */
    public static void findIdeaMethods() {
        if(PsiTypeClz_isAssignableFrom!=null) return;
        if(findIdeaMethodsFailedCount>5) return;
        findIdeaMethodsFailedCount++;
        IdeaPluginDescriptor[] plugins = PluginManagerCore.getPlugins();
        IdeaPluginDescriptor plugin = null;
        // The first plugin in the returned order whose id matches either Java plugin id is used.
        for (IdeaPluginDescriptor ideaPluginDescriptor : plugins) {
            String idString = ideaPluginDescriptor.getPluginId().getIdString();
            if("com.intellij.javaee".equals(idString)){
                plugin = ideaPluginDescriptor;
                break;
            }else if("com.intellij.java".equals(idString)){
                plugin = ideaPluginDescriptor;
                break;
            }
        }
        ClassLoader pluginClassLoader;
        // With no matching plugin, the loader of the sorting class as seen from this plugin's own
        // loader is used instead; if that class is absent, this attempt ends.
        if(plugin==null) {
            try {
                Class<?> sortingClass = Class.forName("com.intellij.codeInsight.completion.JavaCompletionSorting");
                pluginClassLoader = sortingClass.getClassLoader();
            } catch (ClassNotFoundException e) {
                return ;
            }
        }else{
            pluginClassLoader = plugin.getPluginClassLoader();
        }
        try {
            Class<?> JavaCompletionSortingClz =
                    Class.forName("com.intellij.codeInsight.completion.JavaCompletionSorting", false, pluginClassLoader);
            // These are non-public IDE internals looked up by name, so a missing class or method
            // ends the attempt silently; the first handle is then reset so the caller's guard skips.
            JavaCompletionSorting_getExpectedTypesWithDfa =  JavaCompletionSortingClz.getDeclaredMethod("getExpectedTypesWithDfa", CompletionParameters.class, PsiElement.class);
            JavaCompletionSorting_getExpectedTypesWithDfa.setAccessible(true);
            Class<?> ExpectedTypeInfoClz = Class.forName("com.intellij.codeInsight.ExpectedTypeInfo", false /*避免提前加载*/, pluginClassLoader);

            Class<?> JavaCompletionUtilClz = Class.forName("com.intellij.codeInsight.completion.JavaCompletionUtil", false /*避免提前加载*/, pluginClassLoader);
            JavaCompletionUtil_getLookupElementType = JavaCompletionUtilClz.getDeclaredMethod("getLookupElementType", LookupElement.class);
            JavaCompletionUtil_getLookupElementType.setAccessible(true);
            ExpectedTypeInfoClz_getType = ExpectedTypeInfoClz.getDeclaredMethod("getType");
            ExpectedTypeInfoClz_getType.setAccessible(true);
            // The PsiType class is taken from getType's return type so it comes from the same
            // loader, and isAssignableFrom must be looked up with that exact parameter class.
            Class<?> PsiTypeClz = ExpectedTypeInfoClz_getType.getReturnType();
            PsiTypeClz_isAssignableFrom = PsiTypeClz.getDeclaredMethod("isAssignableFrom", PsiTypeClz);
            PsiTypeClz_isAssignableFrom.setAccessible(true);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            JavaCompletionSorting_getExpectedTypesWithDfa = null;
        }
    }

    @Override
    public List<FillElement> response(String s,
        CompletionParameters completionParameters, CurrentEditorImpl currentEditor
            , PrefixMatcher prefixMatcher) {
        // Results are built in display order; later short suggestions are inserted at index 0,
        // ahead of the long one.
        List<FillElement> fillElements = new ArrayList<>(2);
        // A blank reply skips parsing, but the offset check and the recommendation log below still
        // run on the empty list.
        if (StringUtils.isNotBlank(s)) {

            try {
                JSONArray arrayList = toJSONArray(s);
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    JSONObject json = arrayList.getJSONObject(i);
                    //如果需要类信息，发送相关数据
                    if (AnalysisBus.getInstance().isEnable() && json.containsKey("needClassInfo") && !json.getJSONArray("needClassInfo").isEmpty()) {
                        AnalysisBus.getInstance().getBus().post(
                            new BusNeedClassInfo(json.getJSONArray("needClassInfo"), completionParameters.getEditor(), "local ", null));
                    }
                    checkRealProfModel(currentEditor, json);
                    //判断block
                    ArrayList<String> blacklist = new ArrayList<>(0);
                    // Tokens named in the blacklist are removed from both the local and the server
                    // short suggestions.
                    if (json.containsKey("blacklist")) {
                        JSONArray blacklistJsonArray = json.getJSONArray("blacklist");
                        if (blacklistJsonArray.size() > 0) {
                            blacklist.addAll(blacklistJsonArray.toJavaList(String.class));
                        }
                    }
                    List<LookupElement> collect = new ArrayList<>();
                    // getSystem fills collect with single-word IDE lookup items and returns the
                    // unfiltered list, which is what type matching uses.
                    List<LookupElement> _items = getSystem(collect, currentEditor, json.getString("current"));//idea原始词典
                    // Only IDE items matching the typed prefix take part in long-result checking
                    // and local ranking.
                    if (prefixMatcher != null && StringUtils.isNotBlank(prefixMatcher.getPrefix())) {
                        collect = collect.stream().filter(e -> prefixMatcher.prefixMatches(e.getLookupString())).collect(Collectors.toList());
                    }

                    // The long suggestion is added first and is pushed back by every later
                    // insertion at index 0.
                    fillElements.addAll(longResults(json, collect.stream().map(e->e.getLookupString()).collect(Collectors.toList()), currentEditor));
                    // Without a nosamode object, this reply object yields only the long
                    // suggestion.
                    if (json.containsKey("nosamode")) {
                        JSONObject nosamode = json.getJSONObject("nosamode");
                        if (nosamode.containsKey("sortAllowStaticFilter") && nosamode.getBoolean("sortAllowStaticFilter")) {

                            // Local re-ranking needs IDE candidates and the name of the model
                            // whose vocabulary is used.
                            if (collect.size() > 0 && json.containsKey("realProfModel")) {
                                String realProfModel = json.getString("realProfModel");
                                VocabType extVocab = Vocab.isExtVocab(realProfModel);
                                // Only a vocabulary in the SUCCESS state is used; otherwise a
                                // developer notice is shown, and checkRealProfModel has already
                                // queued a download if the vocabulary was absent.
                                if (extVocab == VocabType.SUCCESS) {
                                    Map<String, Integer> vocab = Vocab.vocab(realProfModel);

                                    Set<String> strings = null;
                                    // strings stays null when the line starts with if or while, so
                                    // SortNew gets no type-matched set there.
                                    if (isAddWeight(currentEditor)) {
                                        strings = prioritizedItems(completionParameters, _items);
                                        strings = strings.stream().filter(e -> {
                                            if (prefixMatcher.isStartMatch(e)) {
                                                return true;
                                            }
                                            return false;
                                        }).collect(Collectors.toSet());
                                    }

                                    List<SortData> results = SortNew.results(
                                            collect,
                                            nosamode.getJSONArray("rawProbs"),
                                            nosamode.getJSONArray("probsHistory"),
                                            strings, vocab, ModuleConfig.getDefaultLocalEndpoint(), realProfModel);
                                    if (!results.isEmpty()) {
                                        // From the ten best, keep only items isLocalClass accepts;
                                        // if none pass, the full ranked list is kept.
                                        List<SortData> dataList = results.stream().limit(10).collect(Collectors.toList());
                                        dataList = dataList.stream().filter(e -> {
                                            LookupElement lookupElement = e.getLookupElement();
                                            if (isLocalClass(lookupElement, true)) {
                                                return true;
                                            }
                                            return false;
                                        }).collect(Collectors.toList());
                                        if (!dataList.isEmpty()) {
                                            results = dataList;
                                        }
                                    }
                                    if (!results.isEmpty()) {
                                        List<SortData> finalResults = results;
                                        // Ranked tokens must also match the prefix; null entries
                                        // are dropped.
                                        if (prefixMatcher != null) {
                                            finalResults = finalResults.stream().filter(e -> {
                                                if (e == null) return false;
                                                String token = e.getToken();
                                                if (prefixMatcher.prefixMatches(token)) return true;
                                                return false;
                                            }).collect(Collectors.toList());
                                        }
                                        results = finalResults;
                                        results = black(results, blacklist);
                                        // Only the single best locally ranked token becomes a
                                        // suggestion.
                                        List<FillElement> newFillElements = shortResults(results.stream().limit(1).collect(Collectors.toList()),
                                                json.getString("current"), currentEditor);
                                        logger.debug("shortResults:{}", JSON.toJSONString(newFillElements));
                                        // Long suggestions whose text equals a short one are
                                        // dropped so the same fill is not shown twice.
                                        fillElements = filterLongFillElement(fillElements, newFillElements);
                                        fillElements.addAll(0, newFillElements);
                                    }
                                } else {
                                    PluginConfig.devLogNotification("词典还没准备好", currentEditor.getProject());
                                }
                            }
                            // In static-filter mode the server's sort list is still read, but only
                            // forced entries (type 3) survive, all flagged for error recovery;
                            // they are placed ahead of the local pick.
                            List<FillElement> newFillElements = shortResults(json.getJSONArray("sort"),
                                    json.getString("current"), currentEditor);
                            newFillElements = blackShort(newFillElements, blacklist);
                            newFillElements = newFillElements.stream().peek(e -> e.setErrorRecovery(true)).filter(e -> e.getType() == 3).collect(Collectors.toList());
                            logger.debug("shortResults:{}", JSON.toJSONString(newFillElements));
                            fillElements = filterLongFillElement(fillElements, newFillElements);
                            fillElements.addAll(0, newFillElements);
                        } else {
                            // Without static filtering, every non-blacklisted server sort entry is
                            // shown ahead of the long suggestion.
                            List<FillElement> newFillElements = shortResults(json.getJSONArray("sort"),
                                    json.getString("current"), currentEditor);
                            newFillElements = blackShort(newFillElements, blacklist);
                            logger.debug("shortResults:{}", JSON.toJSONString(newFillElements));
                            fillElements = filterLongFillElement(fillElements, newFillElements);
                            fillElements.addAll(0, newFillElements);
                        }

                    }
                }

            } catch (Exception exception) {
                // Any failure, such as a missing key or a wrong cast, stops parsing; suggestions
                // gathered before it are kept.
                exception.printStackTrace();
            }
        }
        // For non-source text, the whole list is dropped unless the top fill begins with
        // offsetText, e.g. offset text "ge" keeps "getName" but clears a list topped by "setName".
        if(!currentEditor.isSourceText()){
            String s1 = currentEditor.offsetText();
            if(s1!=null && fillElements.size()>0){
                FillElement fillElement = fillElements.get(0);

                if(!fillElement.getFill().startsWith(s1)){
                    fillElements.clear();
                }
            }
        }
        if (fillElements.size() > 0) {
            // Each shown suggestion is reported with its fill text and type.
            AixEventBus.getInstance().recommendLog(fillElements.stream().map(e -> new PredictFillElement(e.getFill(), e.getType())).collect(Collectors.toList()), 1L);
        }
        logger.debug("展示结果:{} \n", JSON.toJSONString(fillElements.stream().map(e -> e.getFill()).collect(Collectors.joining(","))));
        return fillElements;

    }

    /**
     * Returns false when the trimmed line before the cursor starts with "if" or "while"; the test
     * is a plain prefix, so a line starting "iffy" also returns false, and a null line returns
     * true.
     */
    private boolean isAddWeight(CurrentEditorImpl currentEditor) {
        String beforeCursorTextLine = currentEditor.getBeforeCursorTextLine();
        if (beforeCursorTextLine != null) {

            beforeCursorTextLine = beforeCursorTextLine.trim();
            if (beforeCursorTextLine.startsWith("if") || beforeCursorTextLine.startsWith("while")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Queues a vocabulary download for the reply's model when none exists yet, and marks that
     * model active for the editor's project.
     */
    public static void checkRealProfModel(CurrentEditorImpl currentEditor, JSONObject json) {
        if (json.containsKey("realProfModel")) {
            String realProfModel = json.getString("realProfModel");
            VocabType extVocab = Vocab.isExtVocab(realProfModel);
            HashMap<String, String> requestParameters = ApplicationConfig.getInstance().getRequestParameters();

            // Only the NULL state starts a download, which runs on a pooled thread so the
            // completion call does not wait for it.
            if (extVocab == VocabType.NULL) {
                //wait download
                ApplicationManager.getApplication().executeOnPooledThread(
                        () -> Vocab.downloadVocab(realProfModel, ModuleConfig.getDefaultLocalEndpoint(), new HashMap<String, String>() {{
                            put("ext", realProfModel);
                            put("project", requestParameters.get("project"));
                            put("projectRoot", requestParameters.get("projectRoot"));
                        }})
                );
            }
            // The active model is updated whatever state the vocabulary is in.
            CommonUtil.setActiveModel(currentEditor.getEditor().getProject(), realProfModel, json.getString("profModel"));
        }
    }

    /***
     * 过滤掉oldList中与newList内容相同的项
     * @param oldList
     * @param newList
     * @return oldList
     */
    private List<FillElement> filterLongFillElement(List<FillElement> oldList, List<FillElement> newList) {
        // Returns oldList itself when either list is empty, otherwise a new list; e.g. old
        // ["list.size()", "size"] and new ["size"] give ["list.size()"].
        if(newList.size()==0)return oldList;
        if (oldList.size() > 0) {
            List<String> stringList = newList.stream().map(f -> f.getFill()).collect(Collectors.toList());
            oldList = oldList.stream().filter(fillElement -> !stringList.contains(fillElement.getFill()))
                    .collect(Collectors.toList());
        }
        return oldList;
    }

    /**
     * 得到类型匹配的集合
     */
    private Set<String> prioritizedItems(CompletionParameters parameters, List<LookupElement> _items) {
        // Type matching is skipped when the last long suggestion had more than one token.
        if(long_tokens>1) return Collections.emptySet();
        findIdeaMethods();


        Object expectedTypes=null;
        List tmpContainer=new ArrayList();
        if(parameters!=null && JavaCompletionSorting_getExpectedTypesWithDfa!=null) {
            // The lock is taken here and released inside the read action, so relocking after
            // runReadAction returns succeeds only once that release has happened; tmpContainer
            // carries the reflected result out of the lambda.
            @SuppressWarnings("all") Lock lock = new ReentrantLock(true);
            lock.lock();
            ApplicationManager.getApplication().runReadAction((Runnable) () -> {
                try {
                    Object o = JavaCompletionSorting_getExpectedTypesWithDfa.invoke(null, parameters, parameters.getPosition());
                    tmpContainer.add(o);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                lock.unlock();
            });
            lock.lock();
            lock.unlock();
           expectedTypes = tmpContainer.get(0);
        }

        Set<String> prioritizedItems = new HashSet<>();
        // expectedTypes is an array returned by the IDE method, read through
        // java.lang.reflect.Array.
        if (expectedTypes != null) {
            Object  _expectedTypes = expectedTypes;
            Lock lock = new ReentrantLock(true);
            lock.lock();

            ApplicationManager.getApplication().runReadAction((Runnable) () -> {
                // An item's lookup string is added when any expected type is assignable from the
                // item's type; items whose type resolves to null are skipped.
                for (LookupElement item : _items) {
                    try {


                        Object itemType = JavaCompletionUtil_getLookupElementType.invoke(null, item);
                        if (itemType == null) {
                            continue;
                        }
                        for (int j = 0; j < Array.getLength(_expectedTypes); j++) {
                            Object expectedInfo = Array.get(_expectedTypes, j);
                            Object expectedType = ExpectedTypeInfoClz_getType.invoke(expectedInfo);
                            if ((Boolean) PsiTypeClz_isAssignableFrom.invoke(expectedType, itemType)) {
                                prioritizedItems.add(item.getLookupString());
                            }
                        }

                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
                lock.unlock();
            });
            lock.lock();
            lock.unlock();

        }
        return prioritizedItems;
    }


    @Override
    public List<FillElement> longResults(JSONObject json, List<String> collect, CurrentEditorImpl currentEditor) {
        List<FillElement> longResults = new ArrayList<>(1);
        // "tokens" holds the long suggestion's tokens; when the key is missing the call fails and
        // response's catch ends parsing.
        List<String> _candidates = (List<String>) json.get("tokens");
        String current = json.getString("current");
        if (_candidates.size() > 0) {
            List<String> r_completion = (List<String>) json.get("r_completion");
            // keySize sums the lengths of r_completion tokens, with placeholders counting one,
            // e.g. ["foo", "(", "<str>", ")"] gives 3 + 1 + 1 + 1 = 6.
            int keySize = 0;
            if (r_completion != null && !r_completion.isEmpty()) {
                for (String string : r_completion) {
                    if (!filter.contains(string)) {
                        keySize += string.length();
                    } else {
                        keySize++;
                    }
                }
            }
            if (!_candidates.isEmpty()) {
                ApplicationInfo instance = ApplicationInfo.getInstance();
                // On IDE builds whose name contains "2017.", a trailing "." token is removed from
                // the suggestion.
                if (instance.getFullApplicationName().contains("2017.")) {
                    //remove last point
                    String s = _candidates.get(_candidates.size() - 1);
                    if (s.equals(".")) {
                        _candidates.remove(_candidates.size() - 1);
                    }
                }
                // With static filtering on and the last key not space, current plus the first
                // token must equal some IDE lookup string ignoring case, e.g. "get" + "Name" needs
                // "getName"; otherwise no long suggestion is returned.
                if (MyKeyListener.keyCode != KeyEvent.VK_SPACE && json.containsKey("nosamode")) {

                    JSONObject nosamode = json.getJSONObject("nosamode");
                    if (nosamode.containsKey("sortAllowStaticFilter") && nosamode.getBoolean("sortAllowStaticFilter")) {
                        if (collect.size() > 0 && !collect.contains(current + _candidates.get(0))) {
                            String s = (current + _candidates.get(0)).toLowerCase();
                            boolean flag = false;
                            for (String string : collect) {
                                if (string.equalsIgnoreCase(s)) {
                                    flag = true;
                                    break;
                                }
                            }
                            if (!flag) {
                                return longResults;
                            }
                        }
                    }
                }
                // Recorded only once the suggestion passes the filter; an early return above
                // leaves the previous value in place.
                long_tokens = _candidates.size();
                String beforeCursorLine = currentEditor.getBeforeCursorTextLine();
                String afterCursorLine = currentEditor.getAfterCursorTextLine();
                String prefix = "";
                JSONArray parLocations = new JSONArray(0);
                if (json.containsKey("parLocations")) {
                    parLocations = json.getJSONArray("parLocations");
                }

                //设置缩进
                keySize = AutoHint_local.setIndentation(_candidates, r_completion, keySize,
                        beforeCursorLine, (EditorImpl) currentEditor.getEditor());

                // The fill is the rendered token text; current is prepended to it in both text
                // arguments of the FillElement.
                String fill = TokenUtils.renderTokens(beforeCursorLine, _candidates, current, currentEditor, parLocations);

                FillElement fillElement = new FillElement(current + fill, prefix, _candidates, current, keySize,

                        beforeCursorLine, afterCursorLine, current + fill);

                // 设置错误处理规则
                fillElement.setRescues((List<JSONObject>) json.get("rescues"));

                longResults.add(fillElement);
            }
        }


        return longResults;
    }

    @Override
    public List<FillElement> shortResults(List<SortData> sortDatas, String current, CurrentEditorImpl currentEditor) {
        // Builds one suggestion per ranked item, each rendered against the text before the cursor.
        String line = currentEditor.getBeforeCursorTextLine();
        List<FillElement> sortAll = new ArrayList<>(sortDatas.size());
        for (SortData sortData : sortDatas) {
            String token = sortData.getToken();
            String fill = TokenUtils.renderTokens(line, Arrays.asList(token), current, currentEditor, "");
            int type = 1;
            // Forced items get type 3, which is the only type response keeps from the server list
            // in static-filter mode.
            if (sortData.isForced()) {
                type = 3;
            }
            FillElement fillElement = new FillElement(fill, "", fill, current, type);
            sortAll.add(fillElement);
        }
        return sortAll;
    }

    @Override
    public List<FillElement> shortResults(JSONArray arraySort, String current, CurrentEditorImpl currentEditor) {

        List<FillElement> sortAll = new ArrayList<>(arraySort.size());
        String line = currentEditor.getBeforeCursorTextLine();
        // Each sort entry is an array whose second element is the token and whose optional third
        // is an object with "forced"; e.g. a three-element entry for "size" with forced true gives
        // a type 3 fill, and entries with fewer than two elements are skipped.
        for (int i = 0; i < arraySort.size(); i++) {
            JSONArray sortArray = arraySort.getJSONArray(i);
            int sortSize = sortArray.size();
            if (sortSize >= 2) {
                String token = sortArray.getString(1);
                String fill = TokenUtils.renderTokens(line, Arrays.asList(token), current, currentEditor, "");
                int type = 1;
                //sort带有forced标记
                if (sortSize > 2) {
                    JSONObject jsonObject = sortArray.getJSONObject(2);
                    if (jsonObject.getBooleanValue("forced")){
                        type = 3;
                    }
                }
                sortAll.add(new FillElement(fill, "", fill, current, type));

            }
        }
        return sortAll;
    }


    /**
     * Adds IDE lookup items to the caller's collect list inside a read action and returns the
     * unfiltered item list.
     */
    private List<LookupElement> getSystem(List<LookupElement> collect, CurrentEditorImpl currentEditor, String current) {
        List<LookupElement> items = CommonUtil.getSystemData(null, null);

        ApplicationManager.getApplication().runReadAction((Runnable) () -> {
            collect.addAll( items.stream().filter(e->{
                String lookupString = e.getLookupString();
                // Lookup strings containing a space or a dot are left out of collect.
                if(lookupString.contains(" ") || lookupString.contains(".")) return false;
                return true;
            }).collect(Collectors.toList()));
        });
        return items;
    }

    /**
     * Walks up to ten levels of wrapped lookup elements through a "myDelegate" field and returns
     * the first one that declares getQualifiedName, or null.
     */
    LookupElement getDelegate(LookupElement lookupElement) {
        LookupElement delegate;
        Object o = null;
        for (int i = 0; i < 10; i++) {
            try {
                // The field is looked up on the superclass of the current object's class, and each
                // hop replaces o with the wrapped value.
                Field myDelegate = o != null ? o.getClass().getSuperclass().getDeclaredField("myDelegate") : lookupElement.getClass().getSuperclass().getDeclaredField("myDelegate");
                myDelegate.setAccessible(true);
                o = myDelegate.get(o != null ? o : lookupElement);
            } catch (Exception exception) {
                return null;
            }
            try {
                // getDeclaredMethod sees only methods declared on that exact class, not inherited
                // ones.
                o.getClass().getDeclaredMethod("getQualifiedName");
                delegate = (LookupElement) o;
                return delegate;
            } catch (NoSuchMethodException ex) {
            }
        }
        return null;
    }

    /**
     * Returns true for items whose class name is unknown, in a common JDK package, imported, or in
     * a known user package, and false otherwise.
     */
    public boolean isLocalClass(LookupElement lookupElement, boolean flag) {
        if (lookupElement == null) return false;
        Method getQualifiedName = null;
        try {
            Class<?> aClass = lookupElement.getClass();
            getQualifiedName = aClass.getDeclaredMethod("getQualifiedName");
        } catch (Exception e) {
        }
        // An item without getQualifiedName is unwrapped once; the recursive call passes false so
        // unwrapping does not repeat, and items still without a name are accepted.
        if (getQualifiedName == null) {
            if (flag) {
                LookupElement delegate = getDelegate(lookupElement);
                if (delegate != null) {
                    return isLocalClass(delegate, false);
                }
                return true;
            }
            return true;
        }
        String qualifiedName = "";
        try {
            getQualifiedName.setAccessible(true);
            Object invoke = getQualifiedName.invoke(lookupElement);
            // A null name is accepted, and a failed call leaves "" which has no dot and is also
            // accepted.
            if (invoke == null) return true;
            qualifiedName = invoke.toString();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        //过滤局部
        int dotPosition = qualifiedName.lastIndexOf('.');
        if (dotPosition == -1) {
            return true;
        }
        // E.g. "com.acme.Widget" gives package "com.acme", which the Quote maps and isPackage are
        // then checked against.
        String packageName = qualifiedName.substring(0, dotPosition);
        // Plain prefix tests, so any name starting with these strings is accepted.
        if (qualifiedName.startsWith("java.lang")) {
            return true;
        }
        if (qualifiedName.startsWith("java.util")) {
            return true;
        }
        if (qualifiedName.startsWith("java.io")) {
            return true;
        }
        if (qualifiedName.startsWith("java.net")) {
            return true;
        }
        if (qualifiedName.startsWith("java.sql")) {
            return true;
        }
        // Accepted when the full name is imported or a known user name, or its package is a user
        // package, a star import, or a package Quote recognizes.
        if (Quote.getDocumentImportsMap().containsKey(qualifiedName)) {
            return true;
        }
        if (Quote.getDocumentUserPackagesMap().containsKey(qualifiedName)) {
            return true;
        }
        if (Quote.getDocumentUserPackagesMap().containsKey(packageName)) {
            return true;
        }
        if (Quote.getDocumentStarImportsMap().containsKey(packageName)) {
            return true;
        }
        if (Quote.isPackage(packageName)) {
            return true;
        }
        // Reached only by a qualified name that passed none of the checks above.
        return false;
    }

}
