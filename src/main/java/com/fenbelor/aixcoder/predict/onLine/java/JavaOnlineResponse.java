/*
 * Turns a server's JSON prediction array into editor fill elements for Java completion. For each
 * entry it may start a vocabulary download on a pooled thread, builds one long multi-token
 * suggestion from "tokens", and then adds short suggestions: either ranked from "sort", or, in
 * static-filter mode, produced by re-ranking the IDE's own lookup items against the server
 * probabilities. Short results drop any long result with the same fill text. Static reflection
 * handles to non-public IDE Java completion methods are resolved lazily by findIdeaMethods and
 * shared by all instances; prioritizedItems uses them to find lookup items whose type fits the
 * type expected at the caret. Non-empty results are logged on the event bus before being returned.
 */
package com.fenbelor.aixcoder.predict.onLine.java;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.psi.PsiElement;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.TokenUtils;
import com.fenbelor.aixcoder.listener.MyKeyListener;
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

public class JavaOnlineResponse implements IResponse {
	/**
	 * Placeholder tokens. When longResults sums the key size of "r_completion", each of these
	 * counts as 1 and any other string counts its length, so ["foo", "<str>", "."] gives 3 + 1 + 1
	 * = 5.
	 */
	public static final List<String> filter = Arrays.asList("<char>", "<float>", "<double>", "<int>", "<long>", "<str>", "<bool>", "<null>", "<BREAK>", "<ENTER>");
    /**
     * Static reflection handles filled by findIdeaMethods and shared across instances. They stay
     * null until a lookup succeeds.
     */
    static java.lang.reflect.Method JavaCompletionSorting_getExpectedTypesWithDfa = null;
    static java.lang.reflect.Method JavaCompletionUtil_getLookupElementType = null;
    static java.lang.reflect.Method ExpectedTypeInfoClz_getType = null;
    static java.lang.reflect.Method PsiTypeClz_isAssignableFrom = null;
    /**
     * Counts lookup attempts, including the one that succeeds. Once it passes 5, findIdeaMethods
     * returns at once, so at most six attempts are made.
     */
    static int findIdeaMethodsFailedCount = 0;

    /**
     * Finds a class loader that can see the Java completion classes. It takes the first plugin in
     * the list whose id is "com.intellij.javaee" or "com.intellij.java". Otherwise it uses the
     * loader of JavaCompletionSorting as seen from this class. It then resolves four non-public
     * methods and makes them accessible.
     */
    public static void findIdeaMethods() {
        // PsiTypeClz_isAssignableFrom is assigned last, so a non-null value means all four handles
        // were resolved.
        if ((PsiTypeClz_isAssignableFrom != null) || (findIdeaMethodsFailedCount > 5)) {
            return;
        } else {
            findIdeaMethodsFailedCount++;
        }

        IdeaPluginDescriptor[] plugins = PluginManagerCore.getPlugins();
        IdeaPluginDescriptor plugin = null;
        for (IdeaPluginDescriptor ideaPluginDescriptor : plugins) {
            String idString = ideaPluginDescriptor.getPluginId().getIdString();
            if ("com.intellij.javaee".equals(idString)) {
                plugin = ideaPluginDescriptor;
                break;
            } else if ("com.intellij.java".equals(idString)) {
                plugin = ideaPluginDescriptor;
                break;
            }
        }

        ClassLoader pluginClassLoader = null;
        if (plugin == null) {
            Class<?> clz = null;
            try {
                clz = Class.forName("com.intellij.codeInsight.completion.JavaCompletionSorting");
                pluginClassLoader = clz.getClassLoader();
            } catch (ClassNotFoundException e1) {
                // No loader could be found. The handles stay null and the next call tries again
                // until the attempt limit is reached.
                return;
            }
        } else {
            pluginClassLoader = plugin.getPluginClassLoader();
        }

        Class<?> JavaCompletionSortingClz = null;
        try {
            // Loading with initialize=false through the plugin loader gives the plugin's own class
            // rather than one visible only to this plugin.
            JavaCompletionSortingClz = Class.forName("com.intellij.codeInsight.completion.JavaCompletionSorting", false, pluginClassLoader);
            JavaCompletionSorting_getExpectedTypesWithDfa =  JavaCompletionSortingClz.getDeclaredMethod("getExpectedTypesWithDfa", CompletionParameters.class, PsiElement.class);
            JavaCompletionSorting_getExpectedTypesWithDfa.setAccessible(true);
            Class<?> ExpectedTypeInfoClz = Class.forName("com.intellij.codeInsight.ExpectedTypeInfo", false, pluginClassLoader);

            Class<?> JavaCompletionUtilClz = Class.forName("com.intellij.codeInsight.completion.JavaCompletionUtil",  false, pluginClassLoader);
            JavaCompletionUtil_getLookupElementType = JavaCompletionUtilClz.getDeclaredMethod("getLookupElementType", LookupElement.class);
            JavaCompletionUtil_getLookupElementType.setAccessible(true);

            ExpectedTypeInfoClz_getType = ExpectedTypeInfoClz.getDeclaredMethod("getType");
            ExpectedTypeInfoClz_getType.setAccessible(true);

            // The PsiType class is taken from getType's return type, so it comes from the same
            // loader as ExpectedTypeInfo.
            Class<?> PsiTypeClz = ExpectedTypeInfoClz_getType.getReturnType();
            PsiTypeClz_isAssignableFrom = PsiTypeClz.getDeclaredMethod("isAssignableFrom", PsiTypeClz);
            PsiTypeClz_isAssignableFrom.setAccessible(true);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // Only this handle is cleared. prioritizedItems checks just this one before using the
            // other three.
            JavaCompletionSorting_getExpectedTypesWithDfa = null;
        }
    }

    /**
     * Processes each JSON entry in order. It may trigger a vocabulary download, adds the long
     * result, then adds short results according to "nosamode". If "nosamode" is absent, the entry
     * yields only its long result.
     */
    @Override
    public List<FillElement> response(String jsonString, CompletionParameters completionParameters, CurrentEditorImpl currentEditor, PrefixMatcher prefixMatcher) {
        List<FillElement> fillElements = new ArrayList<>(2);
        if (jsonString != null) {
            try {
                JSONArray jsonArray = toJSONArray(jsonString);
                int size = jsonArray.size();
                for (int i = 0; i < size; i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    if (json.containsKey("realProfModel")) {
                        String realProfModel = json.getString("realProfModel");
                        VocabType extVocab = Vocab.isExtVocab(realProfModel);
                        // Vocabulary state NULL for this model triggers a download on a pooled
                        // thread, so this call does not wait for it. The request parameters are
                        // read from ApplicationConfig when that thread runs.
                        if(extVocab == VocabType.NULL){
                            Application application = ApplicationManager.getApplication();
                            application.executeOnPooledThread(() -> {
                                ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
                                HashMap<String, String> requestParameters = applicationConfig.getRequestParameters();
                                String uuid = requestParameters.get("uuid");
                                String fileid = requestParameters.get("fileid");
                                String project = requestParameters.get("project");
                                String projectRoot = requestParameters.get("projectRoot");
                                // Enterprise installs use the configured "endpoint"; others use
                                // the "server.url" property.
                                String serverUrl = AixAppServiceConfig.getInstance().isEnterprise() ? AixConfig.getInstance().getValue("endpoint") : AixApplication.getProperty("server.url");
                                Vocab.downloadVocab(realProfModel, serverUrl, new HashMap<String, String>(){{
                                    put("ext",realProfModel);
                                    put("uuid", uuid);
                                    put("fileid", fileid);
                                    put("project", project);
                                    put("projectRoot", projectRoot);
                                }});
                            });
                        }
                    }

                    // Built per entry from the optional "blacklist" array and applied to the short
                    // results through black().
                    ArrayList<String> blacklist = new ArrayList<>(0);
                    if(json.containsKey("blacklist")){
                        JSONArray blacklistJsonArray = json.getJSONArray("blacklist");
                        if(blacklistJsonArray.size() > 0){
                            blacklist.addAll(blacklistJsonArray.toJavaList(String.class));
                        }
                    }

                    // collect receives only system lookup items without spaces or dots, while
                    // _items keeps the full list for type prioritisation.
                    List<LookupElement> collect = new ArrayList<>();
                    List<LookupElement> _items =  getSystem(collect,currentEditor,json.getString("current"));
                    // The long result is added before any short one, and collect's lookup strings
                    // are used to check its first token.
                    fillElements.addAll(longResults(json,collect.stream().map(e-> e.getLookupString()).collect(Collectors.toList()),currentEditor));
                    if (json.containsKey("nosamode")) {
                        JSONObject nosamode = json.getJSONObject("nosamode");
                        // Static-filter mode re-ranks system items locally instead of reading
                        // "sort".
                        if (nosamode.containsKey("sortAllowStaticFilter") && nosamode.getBoolean("sortAllowStaticFilter")) {
                            // Needs at least one system candidate and a vocabulary in SUCCESS
                            // state; otherwise this entry adds no short result.
                            if (collect.size() > 0 && json.containsKey("realProfModel")) {
                                String realProfModel = json.getString("realProfModel");
                                VocabType extVocab = Vocab.isExtVocab(realProfModel);
                                if (extVocab == VocabType.SUCCESS) {
                                    Map<String, Integer> vocab = Vocab.vocab(realProfModel);
                                    // The server URL here is chosen by the "plugin.type" property,
                                    // unlike the enterprise check used for the download.
                                    String serverUrl = "Community".equals(AixApplication.getProperty("plugin.type")) ? AixApplication.getProperty("server.url") : AixConfig.getInstance().getValue("endpoint");
                                    List<SortData> results =
                                            SortNew.results(collect, nosamode.getJSONArray("rawProbs"), nosamode.getJSONArray("probsHistory"), prioritizedItems(completionParameters, _items), vocab, serverUrl, realProfModel);
                                    if (!results.isEmpty()) {
                                        // From the top ten, keeps items whose class isLocalClass
                                        // accepts. If none qualify, the full ranked list is kept
                                        // instead.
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
                                        //前缀根据token 过滤
                                        if (prefixMatcher != null) {
                                            // Keeps results whose token matches the typed prefix
                                            // and removes null entries.
                                            results = results.stream().filter(e -> {
                                                if (e == null){
                                                    return false;
                                                }
                                                String token = e.getToken();
                                                if (prefixMatcher.prefixMatches(token)) {
                                                    return true;
                                                }
                                                return false;
                                            }).collect(Collectors.toList());
                                        }
                                        //过滤黑名单
                                        results = black(results,blacklist);
                                        // At most one short result survives, and it is placed
                                        // ahead of the long result.
                                        results = results.stream().limit(1).collect(Collectors.toList());
                                        List<FillElement> newFillElements = shortResults(results, json.getString("current"), currentEditor);
                                        fillElements = filterLongFillElement(fillElements, newFillElements);
                                        fillElements.addAll(0,newFillElements);
                                    }
                                }
                            }

                        } else {
                            // With "nosamode" present but static filtering off, short results come
                            // from the server's "sort" array and go after the long result.
                            List<FillElement> newFillElements = shortResults(json.getJSONArray("sort"), json.getString("current"), currentEditor);
                            fillElements = filterLongFillElement(fillElements, newFillElements);
                            fillElements.addAll(newFillElements);
                        }
                    }

                }
            } catch (Exception exception) {
                // A parse or processing failure stops the loop. Fill elements built for earlier
                // entries are kept.
                exception.printStackTrace();
            }
        }

        //过滤
        if (!currentEditor.isSourceText()) {
            // Outside source text, the first fill must begin with the editor's offset text, or
            // every result is discarded.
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
            // Each result is logged with its fill text and type. The second argument, 1, is passed
            // through unchanged.
            AixEventBus.getInstance().recommendLog(fillElements.stream().map(e -> new PredictFillElement(e.getFill(), e.getType())).collect(Collectors.toList()), 1);
        }
        return fillElements;
    }
    //去掉与短结果 fill 相同的已有结果
    private List<FillElement> filterLongFillElement(List<FillElement> fillElements, List<FillElement> newFillElements) {

        // Returns the original list when there is nothing new. Otherwise it returns a new list
        // without entries whose fill equals any new fill. For example, long fills ["list.size()",
        // "list"] with new fill "list" leave ["list.size()"].
        if( newFillElements.size() == 0){
            return fillElements;
        }
        if (fillElements.size() > 0) {
            List<String> stringList = newFillElements.stream().map(f -> (f.getFill())).collect(Collectors.toList());
            fillElements = fillElements.stream().filter(fillElement -> !stringList.contains(fillElement.getFill())).collect(Collectors.toList());
        }
        return fillElements;
    }

    /**
     * Collects the lookup strings of items whose IDE-computed type is assignable to any expected
     * type at the caret. The set is empty when the reflection handles are missing or no completion
     * parameters are given. SortNew.results receives it.
     */
    private Set<String> prioritizedItems(CompletionParameters completionParameters, List<LookupElement> _items) {
        findIdeaMethods();
        Object  expectedTypes = null;
        List<Object> tmpContainer = new ArrayList<>();
        if (completionParameters != null && JavaCompletionSorting_getExpectedTypesWithDfa != null) {
            // The fair lock is taken before the read action and released inside it. The
            // lock/unlock pair afterwards waits for that release before the result is read.
            Lock lock = new ReentrantLock(true);
            lock.lock();
            ApplicationManager.getApplication().runReadAction(() -> {
                try {
                    Object o = JavaCompletionSorting_getExpectedTypesWithDfa.invoke(null, completionParameters, completionParameters.getPosition());
                    tmpContainer.add(o);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                lock.unlock();
            });
            lock.lock();
            lock.unlock();
            // The first stored value is the expected-type array returned by
            // getExpectedTypesWithDfa.
            expectedTypes = tmpContainer.get(0);
        }

        Set<String> prioritizedItems = new HashSet<>();

        if(expectedTypes != null) {
            Object _expectedTypes = expectedTypes;
            Lock lock = new ReentrantLock(true);
            lock.lock();
            ApplicationManager.getApplication().runReadAction(() -> {
                for (LookupElement item : _items) {
                    try {
                        Object itemType = JavaCompletionUtil_getLookupElementType.invoke(null, item);
                        // Items for which the IDE reports no type cannot match and are skipped.
                        if (itemType == null) {
                            continue;
                        }

                        // The expected types are read as a plain array through
                        // java.lang.reflect.Array. An item matching several types is still stored
                        // once, because the result is a set.
                        for (int j = 0; j < Array.getLength(_expectedTypes); j++) {
                            Object expectedInfo = Array.get(_expectedTypes, j);
                            Object expectedType = ExpectedTypeInfoClz_getType.invoke(expectedInfo);
                            if ((boolean) PsiTypeClz_isAssignableFrom.invoke(expectedType, itemType)) {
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
        // "tokens" holds the predicted token sequence. The list is read, and possibly trimmed
        // below, in place inside the JSON object.
        List<String> _candidates = (List<String>) json.get("tokens");
        String current = json.getString("current");
        if (_candidates.size() > 0) {
            List<String> r_completion = (List<String>) json.get("r_completion");
            int keySize = 0;
            // keySize is the number of characters the suggestion would save, with each placeholder
            // counted as one.
            if (r_completion != null && !r_completion.isEmpty()) {
                for (String string : r_completion) {
                    if (!filter.contains(string)) {
                        keySize += string.length();
                        continue;
                    }
                    keySize ++;
                }
            }



            if (!_candidates.isEmpty()) {
                ApplicationInfo instance = ApplicationInfo.getInstance();
                // On IDE builds whose name contains "2017.", a trailing "." token is dropped from
                // the candidates.
                if(instance.getFullApplicationName().contains("2017.")){
                    String s = _candidates.get(_candidates.size() - 1);
                    if(s.equals(".")){
                        _candidates.remove(_candidates.size() - 1);
                    }
                }
                // 非空格触发且开启静态过滤时,首个 token 不在系统候选中则不给长结果
                if(MyKeyListener.keyCode != KeyEvent.VK_SPACE && json.containsKey("nosamode")){
                    JSONObject nosamode = json.getJSONObject("nosamode");
                    if(nosamode.containsKey("sortAllowStaticFilter") && nosamode.getBoolean("sortAllowStaticFilter")){
                        if(collect.size() > 0){
                            // The concatenation must be a system candidate. With current "get" and
                            // first token "Name", "getName" must appear in collect.
                            if(!collect.contains(current+_candidates.get(0))){
                                return longResults;
                            }
                        }
                    }
                }
                String beforeCursorLine = currentEditor.getBeforeCursorTextLine();
                String afterCursorLine = currentEditor.getAfterCursorTextLine();
                String prefix = "";
                // The FillElement gets the key size returned by setIndentation, not the raw sum
                // computed above.
                keySize = AutoHint_local.setIndentation(_candidates, r_completion, keySize, beforeCursorLine, (EditorImpl) currentEditor.getEditor());

                int length = current.length();
                // The tokens are rendered against the text before the cursor. The element's fill
                // is current followed by that rendering, and its prefix is empty.
                String fill = TokenUtils.renderTokens(beforeCursorLine, _candidates, current, currentEditor, "");
                FillElement fillElement = new FillElement(current + fill, prefix, _candidates, current, keySize, beforeCursorLine,afterCursorLine,(current + fill));
                // Server "rescues" are passed through unchanged.
                fillElement.setRescues((List<JSONObject>) json.get("rescues"));
                longResults.add(fillElement);
            }
        }
        return longResults;
    }

    /**
     * Each token is rendered on its own against the line before the cursor. Forced entries get
     * type 3 and all others type 1.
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
     * Fills collect with system lookup items whose string has no space and no dot, so "java.util"
     * and "List<String> x" are left out. The unfiltered list is returned.
     */
    private List<LookupElement> getSystem( List<LookupElement> collect,  CurrentEditorImpl currentEditor,  String current ) {
        List<LookupElement> items = CommonUtil.getSystemData(null,null);
        collect.addAll(items.stream().filter(e->{
            String lookupString = e.getLookupString();
            if(lookupString.indexOf(" ") == -1 && lookupString.indexOf(".") == -1){
                return true;
            }
            return false;
        }).collect(Collectors.toList()));
        return items;
    }


    /**
     * 判断候选类是否可直接使用(java 常用包、已 import、同包或整包引入)
     * @param flag 为true ,表示 classLookItem 是lookupItem ,需要先获取getDelegate
     */
    public boolean isLocalClass(LookupElement lookupElement,boolean flag){
        // Uses getQualifiedName declared on the element's own class. When that method is absent it
        // unwraps one level through getDelegate if flag is set. Whenever the name cannot be
        // determined, the answer is true.
        if(lookupElement == null){
            return false;
        }
        java.lang.reflect.Method getQualifiedName = null;
        try {
            Class<?> aClass = lookupElement.getClass();
            getQualifiedName = aClass.getDeclaredMethod("getQualifiedName");
        } catch (Exception ignore) {

        }
        if(getQualifiedName == null){
            if(flag){
                LookupElement delegate = getDelegate(lookupElement);
                if(delegate != null){
                    return isLocalClass(delegate,false);
                }
                return true;
            }
            return true;
        }
        // If the reflective call throws, qualifiedName stays empty, has no dot, and the class is
        // accepted.
        String qualifiedName = "";
        try {
            getQualifiedName.setAccessible(true);
            Object invoke = getQualifiedName.invoke(lookupElement);
            if(invoke == null){

                return true;
            }
            qualifiedName = invoke.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        int dotPosition = qualifiedName.lastIndexOf('.');
        // A name without a dot is in the default package and is accepted.
        if(dotPosition == -1){
            return true;
        }
        String packageName = qualifiedName.substring(0,dotPosition);
        //过滤类名都是 包名不在importsMap 也不在 packageImportsMap 的 ,也包括.java包
        if(qualifiedName.startsWith("java.lang")){
            return true;
        }

        if(qualifiedName.startsWith("java.util")){
            return true;
        }
        if(qualifiedName.startsWith("java.io")){
            return true;
        }
        if(qualifiedName.startsWith("java.net")){
            return true;
        }
        if(qualifiedName.startsWith("java.sql")){
            return true;
        }
        // imports 和当前类在同一个包下

        if(Quote.getDocumentImportsMap().containsKey(qualifiedName) || Quote.getDocumentUserPackagesMap().containsKey(qualifiedName)){
            return true;
        }
        // 判断当前包是不包含在import中
        if(Quote.getDocumentUserPackagesMap().containsKey(packageName)){
            return true;
        }
        // com.fenbelor.Demo ,过滤包完全引入
        if(Quote.getDocumentStarImportsMap().containsKey(packageName)){
            return true;
        }
        // a.b是包, import a.*
        if(Quote.isPackage(packageName)){
            return true;
        }
        // Only a false result here removes the item from the re-ranked list in response.
        return false;
    }

    //查找 LookupItem 的真实初始对象
    LookupElement getDelegate(LookupElement lookupElement){
        // Follows up to ten levels of wrappers. At each level it reads the "myDelegate" field
        // declared in the superclass of the current object. It stops at the first object declaring
        // getQualifiedName and returns null if a field is missing or the depth runs out.
        Object o = null;
        for (int i = 0; i < 10; i++) {
            try {
                java.lang.reflect.Field myDelegate = o!=null? o.getClass().getSuperclass().getDeclaredField("myDelegate"):lookupElement.getClass().getSuperclass().getDeclaredField("myDelegate");
                myDelegate.setAccessible(true);
                o = myDelegate.get(o !=null ? o:lookupElement);
            } catch (Exception e) {
                return null;
            }
            try {
                o.getClass().getDeclaredMethod("getQualifiedName");
                // The unwrapped object is returned as a LookupElement once it declares
                // getQualifiedName.
                return (LookupElement) o;

            } catch (NoSuchMethodException e) {

            }
        }

        return null;
    }
}
