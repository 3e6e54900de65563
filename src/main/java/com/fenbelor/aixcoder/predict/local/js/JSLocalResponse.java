/*
 * Turns a JSON reply from a local prediction service into inline completion suggestions for
 * JavaScript editing. The response method parses the reply as an array, may start a vocabulary
 * download, and builds one multi-token suggestion per entry through longResults. It then ranks
 * single-token suggestions either locally, with SortNew and the downloaded vocabulary, or from the
 * reply's own "sort" array, and places them ahead of the long ones. The editor's item list from
 * getSystem feeds both the long-result confidence check and the local ranking. Before returning,
 * the list may be cleared against the text at the caret, and any remaining suggestions are logged
 * on the event bus.
 */
package com.fenbelor.aixcoder.predict.local.js;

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

public class JSLocalResponse implements IResponse {

    /**
     * Placeholder tokens in "r_completion"; longResults counts each of these as one typed
     * character toward keySize, while any other token counts by its full length.
     */
    public static final List<String> filter =
            Arrays.asList("<char>", "<float>", "<double>", "<int>",
                    "<long>", "<str>", "<bool>", "<null>", "<BREAK>", "<ENTER>");

    /**
     * Reflective handles read by prioritizedItems, which consults the IDE only when the first one
     * is non-null; with all four declared null here, that method returns an empty set.
     */
    static final Method JavaCompletionSorting_getExpectedTypesWithDfa = null;
    static final Method JavaCompletionUtil_getLookupElementType = null;
    static final Method ExpectedTypeInfoClz_getType = null;
    static final Method PsiTypeClz_isAssignableFrom = null;
    static int findIdeaMethodsFailedCount = 0;

    /**
     * Walks every entry of the reply, and each entry may add suggestions. Long results are
     * appended first. Short results from the same entry are then inserted at index 0, so they come
     * ahead of them. Without a reply, the list starts empty and still goes through the caret
     * check.
     */
    @Override
    public List<FillElement> response(String jsonString,
                                      CompletionParameters completionParameters,
                                      CurrentEditorImpl currentEditor, PrefixMatcher prefixMatcher) {
        List<FillElement> fillElements = new ArrayList<>(2);
        if (jsonString != null) {
            try {
                JSONArray jsonArray = toJSONArray(jsonString);
                int size = jsonArray.size();
                for (int i = 0; i < size; i++) {
                    JSONObject json = jsonArray.getJSONObject(i);

                    // When the entry names a vocabulary that Vocab reports as NULL, a download is
                    // requested with the project settings from the config. The local ranking below
                    // only runs once isExtVocab returns SUCCESS, so this entry falls back to no
                    // static ranking.
                    if (json.containsKey("realProfModel")) {
                        String realProfModel = json.getString("realProfModel");
                        VocabType vocabType = Vocab.isExtVocab(realProfModel);
                        if (vocabType == VocabType.NULL) {
                            HashMap<String, String> requestParameters = ApplicationConfig.getInstance().getRequestParameters();

                            Vocab.downloadVocab(realProfModel, ModuleConfig.getDefaultLocalEndpoint(), new HashMap<String, String>() {{
                                put("ext", realProfModel);
                                put("project", requestParameters.get("project"));
                                put("projectRoot", requestParameters.get("projectRoot"));
                            }});
                        }
                    }


                    // An entry without a "blacklist" key leaves this list empty, and nothing is
                    // removed later.
                    ArrayList<String> blacklist = new ArrayList<>(0);

                    if (json.containsKey("blacklist")) {

                        JSONArray blacklistJsonArray = json.getJSONArray("blacklist");
                        if (blacklistJsonArray.size() > 0) {
                            blacklist.addAll(blacklistJsonArray.toJavaList(String.class));
                        }
                    }

                    List<LookupElement> collect = new ArrayList<>();
                    // items keeps every system lookup element for the type check in
                    // prioritizedItems. collect receives only the elements whose lookup strings
                    // have no space or dot.
                    List<LookupElement> items = getSystem(collect, currentEditor, json.getString("current"));

                    // The filtered lookup strings let longResults reject a low-confidence
                    // completion that does not form a known identifier.
                    addAll(fillElements, longResults(json, collect.stream().map(e -> e.getLookupString()).collect(Collectors.toList()), currentEditor));
                    if (json.containsKey("nosamode")) {
                        JSONObject nosamode = json.getJSONObject("nosamode");

                        // Local static ranking is used when the server sent an empty "sort" array
                        // or explicitly allows the static filter; any other case uses the server's
                        // own ordering in the else branch.
                        if (json.getJSONArray("sort").size() == 0 || (nosamode.containsKey("sortAllowStaticFilter") && nosamode.getBoolean("sortAllowStaticFilter"))) {

                            if (collect.size() > 0 && json.containsKey("realProfModel")) {

                                String realProfModel = json.getString("realProfModel");
                                VocabType vocabType = Vocab.isExtVocab(realProfModel);
                                if (vocabType == VocabType.SUCCESS) {

                                    Map<String, Integer> vocab = Vocab.vocab(realProfModel);

                                    List<SortData> results = SortNew.results(collect, nosamode.getJSONArray("rawProbs"),
                                            nosamode.getJSONArray("probsHistory"),
                                            prioritizedItems(completionParameters, items),
                                            vocab, ModuleConfig.getDefaultLocalEndpoint(), realProfModel);
                                    // Only the top-ranked result is kept, and it is dropped if the
                                    // prefix matcher rejects its token, so this branch adds at
                                    // most one short suggestion.
                                    if (results.size() > 0) {
                                        results = results.subList(0, 1);
                                        if (prefixMatcher != null) {
                                            results = results.stream().filter(e -> {
                                                if (e == null) {
                                                    return false;
                                                }
                                                String token = e.getToken();
                                                if (prefixMatcher.prefixMatches(token)) {
                                                    return true;
                                                }
                                                return false;
                                            }).collect(Collectors.toList());
                                        }
                                    }
                                    results = black(results, blacklist);

                                    List<FillElement> newFillElements = shortResults(results, json.getString("current"), currentEditor);
                                    // Long suggestions whose text equals a short one are removed
                                    // before the short ones are prepended, so the same fill never
                                    // appears twice.
                                    fillElements = filterLongFillElement(fillElements, newFillElements);
                                    fillElements.addAll(0, newFillElements);
                                }
                            }

                        } else {


                            List<FillElement> newFillElements = shortResults(json.getJSONArray("sort"), json.getString("current"), currentEditor);
                            newFillElements = blackShort(newFillElements, blacklist);
                            fillElements = filterLongFillElement(fillElements, newFillElements);
                            fillElements.addAll(0, newFillElements);
                        }

                    }

                }
            } catch (Exception exception) {
                // A failure while reading any entry stops the loop, but suggestions already
                // gathered are still checked and returned.
                exception.printStackTrace();
            }
        }


        // Outside plain source text, every suggestion is discarded when the first one does not
        // extend the text at the caret; for example, offset text "fo" with a first fill of "bar"
        // clears the list.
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


        if (fillElements.size() > 0) {
            AixEventBus.getInstance().recommendLog(fillElements.stream().map(e -> new PredictFillElement(e.getFill(), e.getType())).collect(Collectors.toList()), 1L);
        }
        return fillElements;
    }

    /**
     * Returns the original list when there is nothing new to compare against. Otherwise it returns
     * a new list without the entries whose fill matches a new one.
     */
    private List<FillElement> filterLongFillElement(List<FillElement> fillElements, List<FillElement> newFillElements) {
        if (newFillElements.size() == 0) {
            return fillElements;
        }
        if (fillElements.size() > 0) {

            List<String> stringList = newFillElements.stream().map(f -> f.getFill()).collect(Collectors.toList());
            fillElements = fillElements.stream().filter(fillElement -> {
                return !stringList.contains(fillElement.getFill());
            }).collect(Collectors.toList());
        }


        return fillElements;
    }

    /**
     * Collects the lookup strings whose IDE type can be assigned to one of the expected types at
     * the completion position. It uses two read actions through the reflective handles. Without
     * parameters or the first handle, it returns an empty set.
     */
    private Set<String> prioritizedItems(CompletionParameters parameters, List<LookupElement> items) {
        new ArrayList<>(20);
        Object expectedTypes = null;
        if (parameters != null && JavaCompletionSorting_getExpectedTypesWithDfa != null) {
            List<Object> tmpContainer = new ArrayList<>();
            // The lock is taken before the read action and released inside its body, so the
            // following lock/unlock pair only passes after the body has finished and stored its
            // result.
            Lock lock = new ReentrantLock(true);
            lock.lock();
            ApplicationManager.getApplication().runReadAction(() -> {
                try {
                    // The first argument is null, so getExpectedTypesWithDfa is called as a static
                    // method with the parameters and their PSI position.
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
        if (expectedTypes != null) {

            Lock lock1 = new ReentrantLock(true);
            lock1.lock();
            // A lambda can only capture an effectively final local, so the expected types are
            // copied into one here.
            Object expectedTypesValue = expectedTypes;
            ApplicationManager.getApplication().runReadAction(() -> {

                for (LookupElement item : items) {
                    try {
                        Object itemType = JavaCompletionUtil_getLookupElementType.invoke(null, item);
                        if (itemType == null) continue;
                        // The expected types are read as a Java array through
                        // java.lang.reflect.Array. An item is added when any expected type is
                        // assignable from its type, and the set removes repeated names.
                        for (int j = 0; j < Array.getLength(expectedTypesValue); j++) {
                            Object expectedInfo = Array.get(expectedTypesValue, j);
                            Object expectedType = ExpectedTypeInfoClz_getType.invoke(expectedInfo);

                            if ((boolean) PsiTypeClz_isAssignableFrom.invoke(expectedType, itemType)) {
                                prioritizedItems.add(item.getLookupString());
                            }
                        }
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }

                lock1.unlock();
            });
            lock1.lock();
            lock1.unlock();
        }

        return prioritizedItems;
    }

    /**
     * Builds at most one suggestion from the predicted "tokens", prefixed with the typed "current"
     * text. It returns an empty list when there are no tokens or when the confidence gate below
     * rejects them.
     */
    @Override
    public List<FillElement> longResults(JSONObject json, List<String> collect, CurrentEditorImpl currentEditor) {
        List<FillElement> longResults = new ArrayList<>(1);
        List<String> candidates = (List<String>) json.get("tokens");
        String current = json.getString("current");
        if (candidates.size() > 0) {
            List<String> rCompletion = (List<String>) json.get("r_completion");


            // keySize sums the lengths of the typed completion keys; for example, ["foo", "<str>",
            // "("] gives 3 + 1 + 1 = 5.
            int keySize = 0;
            if (rCompletion != null && !rCompletion.isEmpty()) {
                for (String f : rCompletion) {
                    if (!filter.contains(f)) {
                        keySize += f.length();
                    } else {
                        keySize += 1;
                    }

                }
            }

            if (!candidates.isEmpty()) {

                ApplicationInfo instance = ApplicationInfo.getInstance();
                // On IDE builds whose full name contains "2017.", a trailing "." token is removed,
                // which also changes the list held inside the JSON entry.
                if (instance.getFullApplicationName().contains("2017.")) {
                    String s = candidates.get(candidates.size() - 1);
                    if (s.equals(".")) {
                        candidates.remove(candidates.size() - 1);
                    }
                }


                // Unless the last key pressed was space, and the static filter is allowed, a first
                // raw probability that is missing or below 0.5 needs support from the known items.
                // For example, current "fo" and first token "o" are only kept if "foo" is among
                // collect.
                if (MyKeyListener.keyCode != KeyEvent.VK_SPACE && json.containsKey("nosamode")) {
                    JSONObject nosamode = json.getJSONObject("nosamode");
                    if (nosamode.containsKey("sortAllowStaticFilter") && nosamode.getBoolean("sortAllowStaticFilter")) {
                        Float oneRawProbs = getOneRawProbs(json);
                        if (oneRawProbs == null || oneRawProbs < 0.5) {
                            if (collect.size() > 0) {
                                if (!collect.contains(current + candidates.get(0))) {
                                    return longResults;
                                }
                            }
                        }

                    }
                }

                String beforeCursorLine = currentEditor.getBeforeCursorTextLine();
                String afterCursorLine = currentEditor.getAfterCursorTextLine();

                String prefix = "";
                // setIndentation may rewrite the candidates for the editor's indentation and
                // returns the key size that the suggestion then records.
                keySize = AutoHint_local.setIndentation(candidates, rCompletion, keySize, beforeCursorLine, (EditorImpl) currentEditor.getEditor());
                int lCompletionSize = current.length();
                // The rendered text continues after "current", so current + fill is used both as
                // the shown fill and as the final text.
                String fill = TokenUtils.renderTokens(beforeCursorLine, candidates, current, currentEditor, json.getString("strQuote"));
                FillElement fillElement = new FillElement(current + fill, prefix, candidates, current, keySize,
                        beforeCursorLine, afterCursorLine, current + fill);
                fillElement.setRescues((List) json.get("rescues"));
                longResults.add(fillElement);
            }

        }
        return longResults;
    }

    /**
     * Reads the first "rawProbs" entry, expected as "token:probability", and returns its
     * probability; for example, "foo:0.42" gives 0.42. It returns null when the key is missing,
     * the array is empty, the entry does not split into exactly two parts, or the number does not
     * parse.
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

    /**
     * Renders each ranked token against the line before the caret. Forced entries get type 3 and
     * all others type 1, and the input order is kept.
     */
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

    /**
     * Each "sort" entry is an array with the token at index 1 and an optional options object at
     * index 2; for example, ["x", "foo", {"forced": true}] yields "foo" with type 3. Entries with
     * fewer than two elements are skipped.
     */
    @Override
    public List<FillElement> shortResults(JSONArray arraySort, String current, CurrentEditorImpl currentEditor) {

        List<FillElement> sortAll = new ArrayList<>(arraySort.size());
        String line = currentEditor.getBeforeCursorTextLine();

        for (int i = 0; i < arraySort.size(); i++) {
            JSONArray sortArray = arraySort.getJSONArray(i);
            int sortSize = sortArray.size();
            if (sortSize >= 2) {
                String token = sortArray.getString(1);
                String fill = TokenUtils.renderTokens(line, Arrays.asList(token), current, currentEditor, "");
                int type = 1;
                if (sortSize > 2) {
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
     * Fetches the system lookup items and returns all of them. Only the items without a space or
     * dot in their lookup string are copied into collect.
     */
    private List<LookupElement> getSystem(List<LookupElement> collect, CurrentEditorImpl currentEditor, String current) {
        List<LookupElement> items = CommonUtil.getSystemData(null, null);

        collect.addAll(items.stream().filter(e -> {
            String lookupString = e.getLookupString();

            if (lookupString.indexOf(" ") != -1) {
                return false;
            }
            if (lookupString.indexOf(".") != -1) {
                return false;
            }


            return true;
        }).collect(Collectors.toList()));
        return items;
    }


    /**
     * Reports whether an element's qualified name is visible from the current document.
     * getDeclaredMethod only finds a getQualifiedName declared on the element's exact class, not
     * an inherited one.
     */
    public boolean isLocalClass(LookupElement lookupElement) {
        if (lookupElement == null) return false;
        Method getQualifiedName = null;
        try {
            Class<?> aClass = lookupElement.getClass();

            getQualifiedName = aClass.getDeclaredMethod("getQualifiedName");
        } catch (Exception ignored) {
        }
        // Without such a method, the element is treated as visible.
        if (getQualifiedName == null) {
            return true;
        } else {
            String qualifiedName = "";
            try {
                getQualifiedName.setAccessible(true);
                // If the call throws, qualifiedName stays empty, has no dot, and so the method
                // returns true.
                qualifiedName = getQualifiedName.invoke(lookupElement).toString();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            int dotPosition = qualifiedName.lastIndexOf('.');
            if (dotPosition == -1) {
                return true;
            }
            // For "a.b.C", packageName is "a.b", which is the key used to look up star imports and
            // known packages.
            String packageName = qualifiedName.substring(0, dotPosition);

            // The name counts as visible when it is in java.lang, explicitly imported, in a user
            // package of the document, covered by a star import of its package, or when Quote
            // reports the package as known.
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


}
