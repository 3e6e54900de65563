/*
 * Turns a JSON reply from the local prediction endpoint into the ordered list of fill suggestions
 * shown in the editor. response walks each object in the reply and may first request a missing
 * vocabulary. It then builds one multi-token suggestion through longResults. In nosamode it puts
 * single-token suggestions ahead of that one, taken either from the reply's own sort array or from
 * SortNew ranking against the IDE's system lookup items that getSystem gathers. When a short fill
 * has the same text as a long fill, the long fill is removed, and the final list is logged through
 * the event bus.
 */
package com.fenbelor.aixcoder.predict.local.python;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.TokenUtils;
import com.fenbelor.aixcoder.listener.MyKeyListener;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.predict.IResponse;
import com.fenbelor.aixcoder.predict.local.java.JavaLocalResponse;
import com.fenbelor.aixcoder.quote.Quote;
import com.fenbelor.aixcoder.staticAnalysis.SortData;
import com.fenbelor.aixcoder.staticAnalysis.SortNew;
import com.fenbelor.aixcoder.staticAnalysis.Vocab;
import com.fenbelor.aixcoder.staticAnalysis.VocabType;
import com.fenbelor.aixcoder.core.FillElement;
import com.fenbelor.common.PredictFillElement;

import java.awt.event.KeyEvent;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class PythonLocalResponse implements IResponse {

    /**
     * Placeholder tokens that count as a single key toward keySize in longResults, whatever their
     * text length; for example r_completion ["foo", "<str>", "("] gives 3 + 1 + 1 = 5.
     */
    public static final List<String> filter = Arrays.asList("<char>", "<float>", "<double>", "<int>", "<long>", "<str>",
            "<bool>", "<null>", "<BREAK>","<ENTER>");

    /**
     * Reflective method handles that prioritizedItems invokes; its whole expected-type lookup is
     * guarded on this first handle being non-null.
     */
    static final Method JavaCompletionSorting_getExpectedTypesWithDfa=null;
    static final Method JavaCompletionUtil_getLookupElementType=null;
    static final Method ExpectedTypeInfoClz_getType = null;
    static final Method PsiTypeClz_isAssignableFrom = null;

    static int  findIdeaMethodsFailedCount = 0;


    @Override
    public List<FillElement> response(String body, CompletionParameters completionParameters, CurrentEditorImpl currentEditor, PrefixMatcher matcher) {
        List<FillElement> fillElements = new ArrayList<>(2);
        if (body != null) {
            try {
                JSONArray jsonArray = null;
                jsonArray = toJSONArray(body);
                int size = jsonArray.size();
                for (int i = 0; i < size; i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    // A vocabulary download is requested only when isExtVocab reports NULL for the
                    // model; the ranking branch below proceeds only once that same check reports
                    // SUCCESS.
                    if (json.containsKey("realProfModel")) {
                        String realProfModel = json.getString("realProfModel");
                        VocabType extVocab = Vocab.isExtVocab(realProfModel);
                        if (extVocab == VocabType.NULL) {
                            HashMap<String, String> requestParameters = ApplicationConfig.getInstance().getRequestParameters();
                            // Double-brace initialisation builds the request map: the model name
                            // under "ext" plus the project and projectRoot values copied from the
                            // current request parameters.
                            Vocab.downloadVocab(realProfModel, ModuleConfig.getDefaultLocalEndpoint(), new HashMap<String, String>() {
                                {
                                    put("ext", realProfModel);
                                    put("project", requestParameters.get("project"));
                                    put("projectRoot", requestParameters.get("projectRoot"));
                                }
                            });
                        }
                    }
                    JavaLocalResponse.checkRealProfModel(currentEditor, json);
                    // Per-object blacklist, empty unless the reply carries a non-empty "blacklist"
                    // array of strings; it is applied to the single-token results only.
                    ArrayList<String> blacklist = new ArrayList(0);
                    if (json.containsKey("blacklist")) {
                        JSONArray blacklistJsonArray = json.getJSONArray("blacklist");
                        if (blacklistJsonArray.size() > 0) {
                            blacklist.addAll(blacklistJsonArray.toJavaList(String.class));
                        }
                    }
                    List<LookupElement> collect = new ArrayList<>();
                    // collect receives only the system items without spaces or dots and feeds
                    // longResults and SortNew, while _items keeps the full list for
                    // prioritizedItems.
                    List<LookupElement> _items = getSystem(collect, currentEditor, json.getString("current"));
                    //longResults添加所有source
                    addAll(fillElements, longResults(json, collect.stream().map(e -> e.getLookupString()).collect(Collectors.toList()), currentEditor));


                    if (json.containsKey("nosamode")) {
                        JSONObject nosamode = json.getJSONObject("nosamode");
                        // The reply's own sort array is used only when it is non-empty and static
                        // filtering is absent or false; otherwise ranking falls back to SortNew,
                        // which needs system items and a realProfModel.
                        if (json.getJSONArray("sort").size() != 0 && (!nosamode.containsKey("sortAllowStaticFilter") || !nosamode.getBoolean("sortAllowStaticFilter"))) {

                            //预测源码结果放到最前，在过滤黑名单
                            List<FillElement> newFillElements = shortResults(json.getJSONArray("sort"), json.getString("current"), currentEditor);
                            newFillElements = blackShort(newFillElements, blacklist);
                            // Drops any long fill whose text equals a new short fill before the
                            // short ones are prepended, so the same text is not offered twice.
                            fillElements = filterLongFillElement(fillElements, newFillElements);

                            //合并两个进行排序
                            fillElements.addAll(0, newFillElements);
                        } else if (collect.size() > 0 && json.containsKey("realProfModel")) {
                            String realProfModel = json.getString("realProfModel");
                            VocabType extVocab = Vocab.isExtVocab(realProfModel);
                            if (extVocab == VocabType.SUCCESS) {
                                Map<String, Integer> vocab = Vocab.vocab(realProfModel);
                                List<SortData> results = SortNew.results(collect,
                                        nosamode.getJSONArray("rawProbs"),
                                        nosamode.getJSONArray("probsHistory"),
                                        prioritizedItems(completionParameters, _items),
                                        vocab,
                                        ModuleConfig.getDefaultLocalEndpoint(),
                                        realProfModel
                                );
                                if(results.size()>0){
                                    // Only the single best-ranked candidate is kept, then it is
                                    // discarded too unless the prefix matcher accepts its token.
                                    results = results.subList(0,1);
                                    if (matcher != null) {
                                        // Null entries from the ranking are removed here rather
                                        // than left to reach black or shortResults.
                                        results = results.stream().filter(e -> {
                                            if (e == null) {
                                                return false;
                                            }
                                            String token = e.getToken();
                                            if (matcher.prefixMatches(token)) {
                                                return true;
                                            }
                                            return false;
                                        }).collect(Collectors.toList());
                                    }
                                }
                                //过滤黑名单
                                results = black(results, blacklist);

                                //预测源码结果放到最前
                                List<FillElement> newFillElements = shortResults(results, json.getString("current"), currentEditor);
                                fillElements = filterLongFillElement(fillElements, newFillElements);

                                //合并两个进行排序
                                fillElements.addAll(0, newFillElements);
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Outside source text, all suggestions are dropped when the first fill does not start with
        // the editor's offset text; e.g. offset text "pri" keeps "print(" but clears the list for
        // "len(".
        if (!currentEditor.isSourceText()) {
            String s = currentEditor.offsetText();
            if (s != null) {
                if (fillElements.size() > 0) {
                    FillElement fillElement = fillElements.get(0);
                    if (!fillElement.getFill().startsWith(s)) {
                        fillElements.clear();
                    }
                }
            }
        }
        // Only non-empty results are logged, each reduced to its fill text and type.
        if (fillElements.size() > 0) {
            AixEventBus.getInstance().recommendLog(fillElements.stream().map(e -> new PredictFillElement(e.getFill(), e.getType())).collect(Collectors.toList()), 1L);
        }
        return fillElements;
    }

    /**
     * Returns fillElements minus every element whose fill string appears among newFillElements;
     * e.g. long ["os.path", "os"] against short ["os"] leaves ["os.path"]. The original list is
     * returned unchanged when either list is empty.
     */
    private List<FillElement> filterLongFillElement(List<FillElement> fillElements, List<FillElement> newFillElements) {
        if(newFillElements.size()==0){
            return fillElements;
        }
        if (fillElements.size() > 0) {
            List<String> stringList = newFillElements.stream().map(f -> {
                return f.getFill();
            }).collect(Collectors.toList());
            fillElements = fillElements.stream().filter(fillElement -> {
                if (!stringList.contains(fillElement.getFill())) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        }
        return fillElements;
    }

    /**
     * Collects lookup strings of the items whose lookup type is assignable to one of the expected
     * types at the completion position, all found through the reflective handles. It returns an
     * empty set when there are no parameters or no expected-type handle.
     */
    private Set<String> prioritizedItems(CompletionParameters completionParameters, List<LookupElement> _items) {
        Object expectedTypes = null;
        final List<Object> tmpContainer = new ArrayList<Object>();
        if(completionParameters!=null) {
            if (JavaCompletionSorting_getExpectedTypesWithDfa != null) {

                Lock lock = new ReentrantLock(true);
                lock.lock();

                // The reflective query runs inside a read action, and its single result is passed
                // out through tmpContainer because the lambda cannot assign the local variable.
                ApplicationManager.getApplication().runReadAction(() -> {
                    try {
                        Object o = JavaCompletionSorting_getExpectedTypesWithDfa.invoke(null, completionParameters, completionParameters.getPosition());
                        tmpContainer.add(o);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                    lock.unlock();
                });
                lock.lock();
                lock.unlock();
                expectedTypes = tmpContainer.get(0);
            }
        }
        Set<String> prioritizedItems = new HashSet<>();
        if (expectedTypes != null) {
            Object _expectedTypes = expectedTypes;

            Lock lock = new ReentrantLock(true);
            lock.lock();

            ApplicationManager.getApplication().runReadAction(()->{
                for (LookupElement item : _items) {
                    Object itemType = null;
                    try {
                        itemType = JavaCompletionUtil_getLookupElementType.invoke(null, item);
                        if(itemType == null) {
                            continue;
                        }
                        // The expected types come back as an array of unknown component type, so
                        // java.lang.reflect.Array walks it; one matching expected type is enough
                        // to add the item.
                        for (int j = 0; j < Array.getLength(_expectedTypes); j++) {
                            Object expectedInfo = Array.get(_expectedTypes, j);
                            Object expectedType = ExpectedTypeInfoClz_getType.invoke(expectedInfo);
                            if((Boolean) PsiTypeClz_isAssignableFrom.invoke(expectedType, itemType)){
                                prioritizedItems.add(item.getLookupString());
                            }
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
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
        List<String> _candidates = (List<String>) json.get("tokens");
        String current = json.getString("current");
        if (_candidates.size() > 0) {

            List<String> r_completion = (List<String>) json.get("r_completion");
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
                // On 2017 builds a trailing "." token is dropped from the candidates; the list is
                // the one held in json, so the reply object itself is changed.
                if (instance.getFullApplicationName().contains("2017.")) {
                    String s = _candidates.get(_candidates.size() - 1);
                    if (s.equals(".")) {
                        _candidates.remove(_candidates.size() - 1);
                    }
                }
                // When static filtering is on and the last key was not space, the long result
                // survives only if it is confident (first raw probability at least 0.5), there are
                // no system items, or current plus the first token is itself a system item.
                if (MyKeyListener.keyCode != KeyEvent.VK_SPACE&&json.containsKey("nosamode")) {
                    JSONObject nosamode = json.getJSONObject("nosamode");
                    if (nosamode.containsKey("sortAllowStaticFilter") && nosamode.getBoolean("sortAllowStaticFilter")) {
                        Float oneRawProbs = getOneRawProbs(json);
                        if ((oneRawProbs != null && oneRawProbs.floatValue() >= 0.5) || collect.size() == 0 || collect.contains(current + _candidates.get(0))) {
                            // keep the long result
                        } else {
                            return longResults;
                        }
                    }
                }

                String beforeCursorLine = currentEditor.getBeforeCursorTextLine();
                String afterCursorLine = currentEditor.getAfterCursorTextLine();
                String prefix = "";
                keySize = AutoHint_local.setIndentation(_candidates, r_completion, keySize, beforeCursorLine, (EditorImpl) currentEditor.getEditor());
                int len = current.length();
                String fill = TokenUtils.renderTokens(beforeCursorLine, _candidates, current, currentEditor, json.getString("strQuote"));
                // The fill passed to the element is prefixed with current, so the fill text starts
                // with what is already typed.
                FillElement fillElement = new FillElement(current + fill, prefix, _candidates, current, keySize, beforeCursorLine, afterCursorLine, current + fill);
                fillElement.setRescues((List) json.get("rescues"));

                longResults.add(fillElement);
            }
        }
        return longResults;
    }

    /**
     * Reads the probability from the first rawProbs entry, which must split on ":" into exactly
     * two parts; "foo:0.73" gives 0.73. "a:b:0.5", a missing entry or an unparsable number gives
     * null.
     */
    private Float getOneRawProbs(JSONObject json) {
        if (json.containsKey("nosamode")) {
            JSONObject nosamode = json.getJSONObject("nosamode");
            if (nosamode.containsKey("rawProbs")) {
                JSONArray rawProbs = nosamode.getJSONArray("rawProbs");
                if (rawProbs.size() > 0) {
                    String rawProbsString = rawProbs.getString(0);
                    String[] split = rawProbsString.split(":");
                    if (split.length == 2) {
                        String s = split[1];
                        try {
                            return Float.valueOf(s);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public List<FillElement> shortResults(List<SortData> sortDatas, String current, CurrentEditorImpl currentEditor) {
        String line = currentEditor.getBeforeCursorTextLine();
        List<FillElement> sortAll = new ArrayList<>(sortDatas.size());
        for (SortData sortData : sortDatas) {
            String token = sortData.getToken();
            String fill = TokenUtils.renderTokens(line, Arrays.asList(token), current, currentEditor, "");
            int type = 1;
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
        for (int i = 0; i < arraySort.size(); i++) {
            JSONArray sortArray = arraySort.getJSONArray(i);
            int entrySize = sortArray.size();
            if (entrySize >= 2) {
                String token = sortArray.getString(1);
                String fill = TokenUtils.renderTokens(line, Arrays.asList(token), current, currentEditor, "");
                int type = 1;
                if (entrySize > 2) {
                    JSONObject jsonObject = sortArray.getJSONObject(2);
                    if (jsonObject.getBooleanValue("forced")) {
                        type = 3;
                    }
                }
                FillElement fillElement = new FillElement(fill, "", fill, current, type);
                sortAll.add(fillElement);
            }
        }
        return sortAll;
    }

    /**
     * The editor and current arguments are not used. collect gains only lookup strings with
     * neither a space nor a dot, so "print" is kept while "os.path" and "import os" are left out,
     * and the unfiltered list is returned.
     */
    private List<LookupElement> getSystem(List<LookupElement> collect, CurrentEditorImpl currentEditor, String current) {
        List<LookupElement> items = CommonUtil.getSystemData(null, null);
        collect.addAll(items.stream().filter(e -> {
                    String lookupString = e.getLookupString();
                    if (lookupString.indexOf(" ") == -1 && lookupString.indexOf(".") == -1) {
                        return true;
                    }
                    return false;
                }
        ).collect(Collectors.toList()));
        return items;
    }


    /**
     * Decides whether a lookup element's class counts as visible from the current document, judged
     * by its qualified name. Elements that lack a getQualifiedName method on their own runtime
     * class count as local.
     */
    public boolean isLocalClass(LookupElement lookupElement) {
        if (lookupElement == null) {
            return false;
        }
        java.lang.reflect.Method getQualifiedName = null;
        try {
            Class<? extends LookupElement> aClass = lookupElement.getClass();
            // getDeclaredMethod looks only at methods declared on the runtime class itself, so one
            // that is only inherited is not found and the element is treated as local.
            getQualifiedName = aClass.getDeclaredMethod("getQualifiedName");
        } catch (Exception e) {
        }
        if (getQualifiedName == null) {
            return true;
        }
        // When the reflective call fails the name stays "", which has no dot and so also yields
        // true.
        String qualifiedName = "";
        try {
            getQualifiedName.setAccessible(true);
            qualifiedName = getQualifiedName.invoke(lookupElement).toString();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        int dotPosition = qualifiedName.lastIndexOf('.');
        // no package part in the name
        if (dotPosition == -1) {
            return true;
        }
        // For "java.util.List" the package is "java.util". The name is then accepted if it is in
        // java.lang, imported directly, listed among the user's package classes, covered by a star
        // import of its package, or its package is recognised by Quote.isPackage.
        String packageName = qualifiedName.substring(0, dotPosition);
        if (qualifiedName.startsWith("java.lang.")) {
            return true;
        }
        if (Quote.getDocumentImportsMap().containsKey(qualifiedName)) {
            return true;
        }
        if (Quote.getDocumentUserPackagesMap().containsKey(qualifiedName)) {
            return true;
        }
        if (Quote.getDocumentStarImportsMap().containsKey(packageName)) {
            return true;
        }
        if (Quote.isPackage(packageName)) {
            return true;
        }
        return false;
    }
}
