/*
 * Turns code predictions from a prediction service into IntelliJ lookup elements, and writes the
 * chosen one into the editor. The public calculate records the caret offset in dangqian and clears
 * the shared static lists. It then posts the masked text before the caret, plus the reversed text
 * after it in local mode, through RequestModule, retrying once on a Conflict reply.
 * toLookupElement converts the JSON into long results (type 0) and short ranked results, each
 * wrapping a FillElement. insertStringNew later sends type 0 through insertLong and other types
 * through insertSort; both trim already typed characters, insert text and imports, and show
 * leftover tokens as an inlay. Static fields carry state between calls, and findIdeaMethods must
 * fill the reflective handles before expected-type ranking runs.
 */
package com.fenbelor.aixcoder.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.CollectionListModel;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.completionContributor.OpenCompletionContributor;
import com.fenbelor.aixcoder.completionContributor.completion.CachePrefixMatcher;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.interce.Interceptor;
import com.fenbelor.aixcoder.interce.impl.CompletionContributorInterce;
import com.fenbelor.aixcoder.lang.JavaLangOptions;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.TokenUtils;
import com.fenbelor.aixcoder.listener.MyKeyListener;
import com.fenbelor.aixcoder.module.LocalService;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.module.impl.RequestModule;
import com.fenbelor.aixcoder.quote.Quote;
import com.fenbelor.aixcoder.staticAnalysis.Sort;
import com.fenbelor.aixcoder.staticAnalysis.SortData;
import com.fenbelor.aixcoder.staticAnalysis.Vocab;
import com.fenbelor.aixcoder.staticAnalysis.VocabType;
import com.fenbelor.aixcoder.toolWindow.IndexApi;
import com.fenbelor.aixcoder.core.FillElement;

import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.fluent.Request;
import org.jetbrains.annotations.NotNull;

/**
 * 提示 本地调用
 */
public class AutoHint_local {
	
	/**
	 * The result being shown. remove(true) clears it, and insert replaces its tokens with the ones
	 * left after an insertion, so the next insertion continues from there.
	 */
	public static  volatile FillElement fillElement;//收到的结果
	
	//过滤aixcoder返回的非法结果
	public static final List<String> filter = Arrays.asList("<char>", "<float>", "<double>",
			"<int>","<long>","<str>","<bool>","<null>","<BREAK>","<ENTER>");
	public static boolean reserveField_Flag = false;
	/**
	 * Lookup strings of every element built by createLookupElement since the last public calculate
	 * call, which clears it first; allResultsAdd keeps entries unique in insertion order.
	 */
	public static final List<String> allResults = new ArrayList<String>();
	public static final List<String> top = new ArrayList<String>();//排序结果，用于检查重复
	/**
	 * toSortlookupElement adds both tokens of each adjacent pair of sort entries with equal
	 * probability. Three equal entries a, b, c therefore give a, b, b, c.
	 */
	public static final List<String> topProbability = new ArrayList<String>();//排序结果，概率相同情况，用于检查重复
	/**
	 * addSorts appends a string only when it is not already present; calculate clears the list
	 * before each request.
	 */
	public static final List<String> sorts = new ArrayList<String>();
	/**
	 * When this is 1 and the local endpoint serves the current extension, calculate returns an
	 * empty list without sending anything.
	 */
	public static volatile Integer predict = 0;
	
	/**
	 * Returns the shared list itself, so callers see later clears and additions made by calculate.
	 */
	public static List<String> getTop() {
		return top;
	}

	public static List<String> getTopProbability() {
		return topProbability;
	}

	/**
	 * Linear duplicate check; the list keeps first-seen order.
	 */
	public static void allResultsAdd(String v){
		if(allResults.contains(v)) return;
		allResults.add(v);
	}
	
	public static List<String> getSorts() {
		return sorts;
	}

	/**
	 * Set to the wall-clock time when calculate starts a request.
	 */
	public static long calculate_time = 0;
	
	//计算是否进行中的标志
	public static volatile boolean calculateFlag = false;
	/**
	 * Caret offset recorded by calculate before the request. insertLong subtracts it from the
	 * current caret offset to learn how far the user typed while waiting.
	 */
	public static volatile int dangqian = 0;
	
	/**
	 * The inlay is removed in every case. Passing true also drops the stored result, so no later
	 * insertion continues from it.
	 */
	public static void remove(boolean flag) {
		InlayHint.getInstance().remove();
		if(flag) {
			fillElement = null;
		}
	}

	
	//以单词或符号粒度插入结果到编辑器
	public static void insertLong(FillElement fillElement) {
		EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
		// Every edit below runs inside this write command. The order is fixed: count typed
		// characters, trim them from the tokens, repair the current word, insert the tokens, then
		// add imports.
		editorHelper.runWriteCommandAction(() -> {
			// This is the FillElement's own list. truncatedTokens sets entries in place, so the
			// element's tokens change as well.
			List<String> _candidates = fillElement.getTokens();
			int typedCount = 0;
			// step1:选择代码区间
			int dangqian = AutoHint_local.dangqian;
			int xianzai = ApplicationConfig.getInstance().getEditorHelper().getEditor().getCaretModel().getOffset();
			// A null current is treated as empty so the length and equality checks below cannot
			// fail on it.
			String current = fillElement.getCurrent() == null ? "" : fillElement.getCurrent();
			// typedCount is the number of characters typed since the request. For example, a request
			// at offset 100 with the caret now at 103 gives 3.
			typedCount = xianzai - dangqian;
			// With no caret movement, and entered text differing from current, the count falls
			// back to the length difference. This only happens when the entered text starts with a
			// letter.
			if(typedCount == 0 && !getEntered().equals(current)){
				String entered = getEntered();
				if (entered.length() > 0) {
					String valueOf = String.valueOf(entered.charAt(0));
					if(CommonUtil.isMatch_new("[a-zA-Z]", valueOf)){
						typedCount = getEntered().length() - current.length();
					}
				}
			}
			else{
				// If everything typed since the request is whitespace, nothing is trimmed from the
				// tokens. For example, typing three spaces gives 0, not 3.
				String text = editorHelper.getText(dangqian, xianzai);
				if(StringUtils.isBlank(text)){
					typedCount = 0;
				}
			}
			// 是否是字段请求，新接口决定，如果有倒序字段则在倒序处，如果没有则当前光标紧临处
			reserveField_Flag = fillElement.isReserveField();
			// step2:抛掉滤掉已经输入的字符
			_candidates = AutoHint_local.truncatedTokens(_candidates, typedCount);
			// step3:修改字段
			Editor editor = editorHelper.getEditor();
			String curr_ = fillElement.getCurrent();
			// Only long results with a non-blank current are repaired. The text just before the
			// typed characters must equal current, or that span is replaced with current.
			if (StringUtils.isNotBlank(curr_) && fillElement.getType() == 0) {
				String beforeCursor = CommonUtil.getBeforeCursor();
				int length = beforeCursor.length();
				if (fillElement.getType() == 0) {
					try {
						// For example, beforeCursor "foo.bar" (length 7), typedCount 1 and current
						// "ba" give substring(4, 6) = "ba", which matches, so nothing is replaced.
						String substring = beforeCursor.substring(length - typedCount - curr_.length(), length - typedCount);
						if (!curr_.equals(substring)) {
							// 替换当前输入的字符串
							editor.getDocument().replaceString(length - typedCount - curr_.length(), length - typedCount, curr_);
						}
					} catch (Exception e) {
						// If current is longer than the text before it, the indexes go negative
						// and substring throws. The replacement is then skipped and insertion
						// still goes ahead.
						e.printStackTrace();
					}
				}
			}

			// step4:插入字段
			AutoHint_local.insert(_candidates, fillElement);
			// 全局Rescues,这里获取是最新的import再插
			AutoHint_local.insertImport(fillElement);
		});
	}

	/**
	 * Trims by the length of getEntered() rather than by caret movement, then inserts and adds
	 * imports the same way as insertLong.
	 */
	public static void insertSort(FillElement fillElement) {
		EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
		
		editorHelper.runWriteCommandAction(() -> {
			String entered = getEntered();
			// step1:抛掉滤掉已经输入的字符
			List<String> tokens = AutoHint_local.truncatedTokens(fillElement.getTokens(), entered.length());
			// step2:插入字段
			AutoHint_local.insert(tokens, fillElement);
			// 全局Rescues,这里获取是最新的import再插
			AutoHint_local.insertImport(fillElement);
		});
	}

	/**
	 * 将长结果插入到代码段并更新ghost text的显示
	 */
	private static void insert(List<String> candidates, FillElement f) {
		EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
		// Captured before the shared fillElement's current is cleared below, so updateInlayText
		// still renders against the old value.
		String current = f.getCurrent();
		String prefix = f.getPrefix();
		prefix = CommonUtil.getBeforeCursor();
		// Insertion point. The rendered text goes here, and the caret then moves to its end.
		int start = editorHelper.getCaretOffset();
		
		String line = CommonUtil.getBeforeCursorLine();
		List<String> tokens = candidates;
		// Null tokens mean nothing to insert, so the method returns before any edit.
		if(tokens == null) return;
		// Tokens up to <BREAK> are written now; the rest stay as ghost text. For example, [a, .,
		// b, <BREAK>, c, d] writes "a.b" and keeps ["", c, d].
		int tagIndex = tokens.indexOf("<BREAK>");
		if(tagIndex >= 0){
			tokens = new ArrayList<String>(tokens.subList(0, tagIndex));
		}
		String renderedString = TokenUtils.renderTokens(line,tokens,f.getCurrent());
		
		logger.info("---->"+renderedString+"<----");
		
		// Without <BREAK>, every token is written. candidates then becomes just [""], which is
		// cleared further down.
		if(tagIndex == -1){
			tagIndex = candidates.size()-1;
		}
		// When present, the <BREAK> token itself is included in the tokens given to the history.
		List<String> renderedTokens = candidates.subList(0, tagIndex + 1);
		candidates = new ArrayList<>(candidates.subList(tagIndex + 1, candidates.size()));
		candidates.add(0, "");
		// Offset just past the inserted text, computed before insertion from the rendered length.
		int ne = start + renderedString.length();
		// insertString：插入文本
		editorHelper.insertString(start, renderedString);
		
		// 插入后移动光标位置
		editorHelper.moveCaretToOffset(ne);

		// Records this insertion with its start offset, its text and the tokens it came from.
		HistoryManager.build().add(start, renderedString, renderedTokens);
		if (" ".equals(editorHelper.getText(ne - 1, ne)))
			ne--;
		// The leading "" added above is only kept when real tokens follow it. That way an
		// exhausted result shows no inlay.
		if (candidates.size() == 1 && "".equals(candidates.get(0)))
			candidates.clear();

		// 更新ghost text的显示
		updateInlayText(candidates, current, f.getKeySize());
		// insert后更新结果
		if (fillElement != null) {
			// The shared element may differ from f. It is reset to the leftovers so that the next
			// accept continues after what was just written.
			fillElement.setCurrent("");
			fillElement.setTokens(candidates);
		}
		
		// 以点结尾时弹出补全
		if(renderedString.endsWith(".")){
			// Text ending in a dot leaves the caret before a member name, so completion is
			// reopened at once.
			OpenCompletionContributor.open(editorHelper.getEditor(), null);
		}
	}
	

	
	/**
	 * 字段引用插入：
	 */
	private static void insertImport(FillElement fillElement) {
		EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
		
		// A null rescue list adds no imports. Entries whose type is not "import" are ignored.
		List<JSONObject> rescues = fillElement.getRescues();
		if(rescues != null)
		for (JSONObject object:rescues) {
			String type = object.getString("type");
			if(type.equals("import")){
				String value = object.getString("value");
				// 插入到合适的位置
				String text = editorHelper.getText();
				String[] split = text.split("\n");
				boolean flag = true;//文档中尚无该import时添加
				for (String string : split) {
					string = string.trim();
					string = string.replaceAll("[\t ]", "");
					if (string.equals("import" + value + ";")) {
						flag = false;
						break;
					}
				}
				if (flag) {
					// Counts only import lines at the very top of the file; the first other line
					// stops the count. For example, two 11-character imports followed by a class
					// line give offset 24, the start of the class line.
					int import_start = 0;
					// 是否有import语句
					for (String string : split) {
						if (string.startsWith("import", 0)) {
							import_start += string.length() + 1;
						} else {
							break;
						}
					}
					// 无import则找到package
					if (import_start == 0) {
						// Running offset of each line start, adding one for each removed newline.
						int line_start = 0;
						for (String string : split) {
							if (string.startsWith("package", 0)) {
								// With no imports, the offset lands at the end of the package
								// line. Without a package line it stays 0 and the import
								// goes at the top of the file.
								import_start = line_start + string.length();
								break;
							}
							line_start += string.length() + 1;
						}
					}
					// The text starts with a newline and separates the keyword from the value with
					// a tab, for example "\nimport\tjava.util.List;".
					StringBuilder sb = new StringBuilder("\n");
					sb.append(type).append("\t")
						.append(value).append(";");
					String import_str = sb.toString();
					try {
						// A failed insert is printed and the loop goes on with the remaining
						// rescues.
						editorHelper.insertString(import_start, import_str);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	// 新插入算法：去掉键盘长度，可能含键盘字符
	private static List<String> truncatedTokens(List<String> tokens, int j) {
		// Drops the first j characters across tokens, skipping placeholder tags, and edits the
		// list in place. For example, ["foo", ".", "bar"] with j 5 becomes ["", "", "ar"]. A j of
		// 0 or less returns the list unchanged.
		if (j > 0) {
			int size = tokens.size();
			for (int i = 0; i < size; i++) {
				String token = tokens.get(i);
				if (filter.contains(token))
					continue;
				int token_length = token.length();
				// 利用每次边缘递进，将已输入的部分去掉
				if (token_length == j) {
					// An exact fit empties this token and stops, so later tokens stay whole.
					tokens.set(i, "");
					break;// 这里去掉的话，接下来屏蔽字符会显示不完全，影响阅读
				} else if (j > token_length) {
					// Consumes the whole token and carries the remainder of j to the next one;
					// already empty tokens leave j unchanged.
					tokens.set(i, "");
					// 用过滑去tokens
					j -= token_length;
				} else if (j < token_length) {
					token = token.substring(j, token_length);
					tokens.set(i, token);
					break;// 去掉无意义循环
				}
			}
		}
		return tokens;
	}

	/**
	 * Synchronized on the class, so two accepts cannot interleave their edits. A null element does
	 * nothing, type 0 uses insertLong, and every other type uses insertSort.
	 */
	public  static synchronized  void  insertStringNew(FillElement f,LookupImpl lookup){
		if (null!=f) {
			if (f.getType() == 0){
				insertLong(f);
			}else{
				insertSort(f);
			}
		}
	}
	
	/**
	 * 根据长结果和已输入的字符集，返回render完的Token
	 */
	public static String nextToken(List<String> candidates,String line,
			String current, String prefix, int k) {
		// Works on a copy, so the caller's list is never changed. Only tokens before <BREAK> are
		// rendered, and an empty list gives "".
		List<String> tokens = new ArrayList<String>(candidates);
		if (tokens.isEmpty())
			return "";
		int tagIndex = tokens.indexOf("<BREAK>");
		if(tagIndex >= 0){
			tokens = new ArrayList<String>(tokens.subList(0, tagIndex));
		}
		return TokenUtils.renderTokens(line,tokens,current);
	}

	/**
	 * 更新ghost text的显示
	 */
	private static synchronized void updateInlayText(List<String> candidates, String current, int keySize) {
		ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
		EditorHelper editorHelper = applicationConfig.getEditorHelper();
		applicationConfig.getCodeUtils();
		// The caret position before the inlay is drawn. The finally block restores it whether or
		// not rendering throws.
		int offset = editorHelper.getCaretOffset();
		try {
			if (candidates != null && candidates.size() > 0) {
				String line = CommonUtil.getBeforeCursorLine();
				String fill = TokenUtils.renderTokens(line,candidates,current);
				InlayHint.getInstance().insert(fill);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			editorHelper.moveCaretToOffset(offset);
			// Once no tokens remain, the caret steps back by keySize. For a result whose closing
			// text follows the caret, this puts the caret before that text.
			if ((candidates == null || candidates.isEmpty()))
				if(keySize != 0) editorHelper.moveCaretToOffset(editorHelper.getCaretOffset() - keySize);//修正光标位置
		}
	}

	/**
	 * 根据已输入内容修正FillElement的current和首个token
	 * 
	 * @return
	 */
	public  static synchronized FillElement toFillElement(FillElement f,LookupImpl lookup) {
		ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
		applicationConfig.getEditorHelper();
		applicationConfig.getCodeUtils();
		// Expects at least one token, since the first is read unguarded. The element is changed in
		// place and also returned.
		List<String> _candidates = f.getTokens();
		String pre = getEntered();
		String s = pre + _candidates.get(0);
		String p = pre + CommonUtil.getParname(lookup);
		// k comes from CommonUtil.LocationOfTheSameString. When it is no larger than s's length,
		// the first k characters of s are cut, and the rest becomes the first token.
		int k = CommonUtil.LocationOfTheSameString(p, s);
		if(k <= s.length()) s = s.substring(k);
		_candidates.set(0, s);
		f.setCurrent(p);
		f.setTokens(_candidates);
		return f;
	}

	public static void addSorts(String lookup) {
		// Same effect as a contains check: the string is added only when no equal entry exists.
		List<String> collect = AutoHint_local.sorts.stream().filter(e -> {
			if (e.equals(lookup)) {
				return true;
			} else {
				return false;
			}
		}).collect(Collectors.toList());
		if (collect.size() == 0)
			AutoHint_local.sorts.add(lookup);
	}

	/**
	 * Set to null at the start of each public calculate call.
	 */
	public static List<String> getAllResults;
	
	//返回补全结果集
	public static synchronized List<LookupElement> calculate(List<LookupElement> lookupElements,CachePrefixMatcher myPrefixMatcher,CurrentEditorImpl currentEditor,CompletionParameters completionParameters) {
		// Entry point for a completion request. It checks the interceptor and local predict gate,
		// resets shared state, fetches, discards stale results and orders the rest.
		long time = System.currentTimeMillis();
		Interceptor interceptor = new CompletionContributorInterce();
		// A true result from the interceptor cancels the request, and an empty list is returned.
		if(interceptor.Before(null, null)) return new ArrayList<LookupElement>();
		// 本地模式下predict为1时不请求
		if(ApplicationConfig.getInstance().useLocalEndpoint(ApplicationConfig.getInstance().getExt()) && predict == 1){
			return new ArrayList<LookupElement>();
		}
		// Taken before the request so insertLong can later measure typing that happened while
		// waiting.
		dangqian = currentEditor.getCaretOffset();//提前记录光标位置
		// Results from the previous request are cleared, so duplicate checks and lookups see only
		// this request.
		top.clear();
		topProbability.clear();
		sorts.clear();
		allResults.clear();
		calculateFlag = true;
		getAllResults = null;
		calculate_time = System.currentTimeMillis();
		List<LookupElement> calculate = calculate(true,currentEditor,myPrefixMatcher,completionParameters);
		// The editor snapshot is compared with the live document; if both are non-empty and
		// differ, the results no longer fit and are discarded.
		String currentEditorText = currentEditor.getText();
		String newText = currentEditor.getEditor().getDocument().getText();
		// 请求期间文档已变化则丢弃结果
		if(StringUtils.isNoneEmpty(currentEditorText,newText) && !currentEditorText.equals(newText)){
			return new ArrayList<LookupElement>();
		}
		calculateFlag = false;
		if(calculate.size() > 0){
			// Short results stay ahead of long ones (type 0), as in PredictFactory. The sort is
			// stable, so equal types keep their order.
			calculate.sort((o1,o2) -> {
				// Type 0 maps to key 1, so long results sort after every other type.
				int t1 = ((FillElement)o1.getObject()).getType() == 0 ? 1 : 0;
				int t2 = ((FillElement)o2.getObject()).getType() == 0 ? 1 : 0;
				return Integer.compare(t1, t2);
			});
		}
		time = System.currentTimeMillis() - time;
		System.out.println("数据总耗时:"+time);
		return calculate;
	}

	/**
	 * Returns null, not an empty list, for null or empty input or a blank prefix. Otherwise it
	 * keeps only the elements the matcher accepts.
	 */
	public static List<LookupElement> cache(List<LookupElement> l,CachePrefixMatcher myPrefixMatcher){
		if(l == null || l.size() == 0) return null;
		String prefix = myPrefixMatcher.getPrefix();
		if(StringUtils.isBlank(prefix)){
			return null;
		}
		l = l.stream().filter(lookupElement->{
			return myPrefixMatcher.prefixMatches(lookupElement);
		}).collect(Collectors.toList());
		return l;
	}

	/**
	 * //判断编辑器的光标前行与当前行内容是否一致：
	 * @param before
	 * @return
	 */
	public static boolean isBeforeCursorLine(String before){
		if(before.equals(CommonUtil.getBeforeCursorLine())){
			return true;
		}
		return false;
	}
	
	// 从当前lookup列表收集以current开头的候选项
	private static List<LookupElement> getSystem(List<String> collect,CurrentEditorImpl currentEditor,String current){
		// Gathers candidates into collect for the given current. It reads the open lookup list
		// when that list has more than one item, keeping lookup strings that pass isLocalClass,
		// contain no space and start with current.
		LookupEx activeLookup = LookupManager.getActiveLookup(currentEditor.getEditor());
		List<LookupElement> items = null;
		if (null != activeLookup) {
			LookupImpl lookup = (LookupImpl) activeLookup;
			@SuppressWarnings("unchecked")
			CollectionListModel<LookupElement> model = (CollectionListModel<LookupElement>) lookup.getList().getModel();
			if (model.getSize() > 1) {
				items = new ArrayList<>(model.getItems());
				List<String> stringList = items.stream().filter(e->{
					return isLocalClass(e);
				}).filter(e->{
					String lookupString = e.getLookupString();
					if(lookupString.indexOf(" ") != -1) return false;
					return true;
				}).map(e -> e.getLookupString()).filter(e->{
					return e.startsWith(current);
				}).collect(Collectors.toList());
				collect.addAll(stringList);
			}
		}
		// If nothing was gathered, the list from CommonUtil.getSystemData is used instead, with
		// the same class and prefix filters. The list returned is then this fallback list.
		if (collect.isEmpty()) {
			items = new ArrayList<>(CommonUtil.getSystemData((LookupImpl)activeLookup, ""));//获取系统过滤后的列表，空格过滤
			List<String> stringList = items.stream().filter(e->{
				return isLocalClass(e);
			}).map(e -> e.getLookupString()).filter(e->{
				return e.startsWith(current);
			}).collect(Collectors.toList());
			collect.addAll(stringList);
		}
		return items;
	}
	
	/**
	 * 判断宿主类(目标类)是否为局部类，局部类只能被import和star进来或当前包下
	 * @param lookupElement
	 * @return
	 */
	public static boolean isLocalClass(LookupElement lookupElement){
		// Decides whether a suggestion's class is visible from the document. An element counts as
		// visible if its class declares no getQualifiedName, or the name has no dot.
		if (lookupElement == null) {
            return false;
        }
		Method getQualifiedName = null;
		try {
			Class<?> aClass = lookupElement.getClass();
			// getDeclaredMethod only finds a method declared on the element's own class; inherited
			// ones count as absent, and the element is kept.
			getQualifiedName = aClass.getDeclaredMethod("getQualifiedName");
		} catch (Exception e) {
		}
		if(getQualifiedName == null) return true;
		String qualifiedName = "";
		try {
			getQualifiedName.setAccessible(true);
			// If invoking fails, the name stays empty, has no dot, and the element is kept.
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
		// For example, "java.util.List" gives package "java.util". It is kept if imported by name,
		// star-imported, or accepted by Quote.isPackage.
		String packageName = qualifiedName.substring(0, dotPosition);
		
		if(qualifiedName.startsWith("java.lang.")) return true;
		
		if(Quote.getDocumentImportsMap().containsKey(qualifiedName)) return true;
		
		if(Quote.getDocumentUserPackagesMap().containsKey(qualifiedName)) return true;
		
		if(Quote.getDocumentStarImportsMap().containsKey(packageName)) return true;
		
		if(Quote.isPackage(packageName)) return true;
		
		return false;
	}
	
	/**
	 * 请求补全结果并转换为LookupElement，allowRetry为true时冲突可重试一次
	 * @return
	 */
	private static List<LookupElement> calculate(boolean allowRetry,CurrentEditorImpl currentEditor,CachePrefixMatcher myPrefixMatcher,CompletionParameters completionParameters){
		// Builds the request from the caret context, posts it, and turns the reply into lookup
		// elements. A Conflict reply leads to one retry when allowRetry is true.
		List<LookupElement> allResult = new ArrayList<>();
		StringBuilder testRequestLog = new StringBuilder("测试人员专用:requestLog:\n");
		long time = System.currentTimeMillis();
		String beforeCursor = currentEditor.getBeforeCursorText();
		String afterCursor = currentEditor.getAfterCursorText();
		// Text from the caret to the next newline, or to the end when there is none.
		int nextNewline = afterCursor.indexOf("\n");
		String afterCursorLine = afterCursor.substring(0,nextNewline == -1 ? afterCursor.length() : nextNewline);
		// Text after the last newline; with no newline, lastIndexOf gives -1 and the whole text is
		// used.
		String beforeCursorLine = beforeCursor.substring(beforeCursor.lastIndexOf("\n")+1);
		Map<String, String> parameters = ApplicationConfig.getInstance().getRequestParameters();//获取公共参数表
		String ext = parameters.get("ext");
		boolean localMode = ApplicationConfig.getInstance().useLocalEndpoint(ext);
		try {
			//调用数据脱敏方法对自定义的敏感数据加把锁
			String text = DataMasking.mask(beforeCursor,ext);
			String suffixName = ApplicationConfig.getInstance().getSuffixName(currentEditor.getEditor());
			// html、vue等文件提取js
			if ("html".equals(suffixName) || "htm".equals(suffixName) || "vue".equals(suffixName)) {
				String jsText = CommonUtil.getJsText(text);
				if(jsText.length() == text.length()) text = "";//页面没有JavaScript代码
				else text = jsText;
			}
			// Nothing before the caret means no request at all.
			if (text.length() <= 0){//无光标前内容
				return allResult;
			}
			String fileid = parameters.get("fileid");
			String project = parameters.get("project");
			loadFile(project, fileid, parameters.get("uuid"), currentEditor.getText(), ext);
			// Only text from offset on is sent, with the offset and the MD5 of the whole masked
			// text. saveLastSent below stores this text, so the next call diffs against what was
			// sent now.
			int offset = CodeStore.getInstance().getDiffPosition(fileid, text);
			String md5 = CodeStore.getInstance().getMD5(text);
			parameters.put("text", text.substring(offset));
			parameters.put("offset", String.valueOf(offset));
			parameters.put("md5", md5);
			parameters.put("sort", "1");
			parameters.put("remaining_text",afterCursorLine);
			String json = null;
			
			// 本地模式附带光标后的代码，倒序后做增量比较
			String laterFileId = String.join(".", fileid,"later");
			StringBuilder laterCodeReverse = null;
			if(localMode){
				// Reversing makes the diff run from the end of the file backwards. For example,
				// after-text "abc" reverses to "cba"; a laterOffset of 1 sends "ab".
				StringBuilder laterCode = new StringBuilder(currentEditor.getAfterCursorText());
				laterCodeReverse = laterCode.reverse();
				int laterOffset = CodeStore.getInstance().getDiffPosition(laterFileId, laterCodeReverse.toString());
				String laterMd5 = CodeStore.getInstance().getMD5(laterCodeReverse.toString());
				laterCode = new StringBuilder(laterCodeReverse.substring(laterOffset)).reverse();
				parameters.put("laterCode", new String(laterCode.toString().getBytes("UTF-8"),"UTF-8"));
				parameters.put("laterOffset", String.valueOf(laterOffset));
				parameters.put("laterMd5", laterMd5);
			}
			
			try {
				json = new RequestModule().post_local(parameters, "predict", ext);
				// A successful post resets the local failure count.
				localError = 0;
			}catch (Exception e){
				// A Conflict message becomes the marker checked below. In local mode, the first
				// failure starts the local service once, and the fifth failure prints a timeout
				// and resets the count.
				if(e.getMessage() != null && e.getMessage().contains("Conflict"))
					json = "Conflict";
				else if(localMode){
					localError++;
					if(localError >= 5){
						System.out.println("aiXcoder local service timed out");
						localError = 0;
					}else if(firstLocalRequestAttempt){
						startLocalServer(completionParameters == null ? null : completionParameters.getEditor().getProject());
						firstLocalRequestAttempt = false;
					}
				}
			}
			// A blank reply produces an empty list.
			if(!StringUtils.isNotBlank(json)) return allResult;
			
			// Both stored copies are invalidated so the retry sends full text. Passing false caps
			// it at one retry; a second Conflict parses to an empty array and gives no results.
			if( ("Conflict".equals(json) || "err:Conflict".equals(json)) && allowRetry){
				CodeStore.getInstance().invalidateFile(project, fileid);
				CodeStore.getInstance().invalidateFile(project, laterFileId);
				return calculate(false,currentEditor,myPrefixMatcher,completionParameters);
			}
			if(CommonUtil.isDev()){
				long l = System.currentTimeMillis() - time;
				testRequestLog.append("响应时间:\n").append(l).append(" ms\n");
			}
			// 不为空存储历史
			CodeStore.getInstance().saveLastSent(project, fileid, text);
			if(localMode){
				CodeStore.getInstance().saveLastSent(project, laterFileId, laterCodeReverse.toString());
			}
			
			// 转译数据
			try {
				JSONArray jsonArray = new JSONArray();
				// Accepts an object holding a "data" array or a bare array; any other reply yields
				// an empty array and no elements.
				if(json.startsWith("{")){
					JSONObject jsonObject = JSON.parseObject(json);
					jsonArray = jsonObject.getJSONArray("data");
				}else if(json.startsWith("[")){
					jsonArray = JSON.parseArray(json);
				}
				List<LookupElement> list = toLookupElement(jsonArray, beforeCursor, beforeCursorLine, afterCursorLine,currentEditor,testRequestLog,myPrefixMatcher,completionParameters);
				if(CommonUtil.isDev()){
					// Dev-only log. It removes the third item of each sort entry in place, after
					// toLookupElement has already read them.
					jsonArray.forEach(e->{
						JSONObject object = (JSONObject)e;
						if (object.containsKey("log")) {
							testRequestLog.append("长结果:").append(object.getString("tokens")).append("\n");
							testRequestLog.append("长结果概率:").append(object.getJSONObject("log").getString("tokenProbs")).append("\n");
							JSONArray sort = object.getJSONArray("sort");
							sort.forEach(e1 -> {
								JSONArray j = (JSONArray) e1;
								if (j.size() == 3) {
									j.remove(2);
								}
							});
							testRequestLog.append("sort短结果:").append(sort.toJSONString()).append("\n");
						} else {
							testRequestLog.append("长结果-其他:\n").append(object.getString("tokens")).append("\n");
						}
					});
				}
				allResult.addAll(list);
				return allResult;
			} catch (Exception e) {
				e.printStackTrace();
				return new ArrayList<>();
			}
		} catch (InvalidPositionException | UnsupportedEncodingException e){
			e.printStackTrace();
			return allResult;
		}
	}

	/**
	 * Does nothing when the local service is disabled. A GET with 30-second timeouts decides
	 * between warming up a running service and opening one.
	 */
	public static void startLocalServer(Project project) {
		if(!CommonUtil.isLocalServiceEnabled()) return;
		//本地服务可访问则预热，否则打开本地服务
		try {
			Request get = Request.Get(ModuleConfig.getDefaultLocalEndpoint());
			get.connectTimeout(30000).socketTimeout(30000).execute().returnContent().asString();
			AixApplication.notificationService(1);
			// Warmup runs once per session, on a pooled thread after a one-second pause.
			if(startLocalServerWarmup){
				startLocalServerWarmup = false;
				ApplicationConfig instance = ApplicationConfig.getInstance();
				String ext = instance.getExt();
				// project is reassigned in the catch block, so it is not effectively final and the
				// lambda needs this copy.
				Project finalProject = project;
				ApplicationManager.getApplication().executeOnPooledThread(() ->{
					try {
						//调用Warmup接口
						Thread.sleep(1000);
						IndexApi indexApi = new IndexApi(ApplicationConfig.getInstance().getEndpoint(ext));
						indexApi.warmup(ext, finalProject);
					}  catch (Exception e) {
						e.printStackTrace();
					}

				});
			}
		}catch (Exception e){
			// Without a project from the caller, the editor helper's project is used, when a
			// helper exists.
			if(project == null){
				EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
				if (editorHelper != null) {
					project = editorHelper.getEditor().getProject();
				}
			}
			System.out.println("启动本地服务:"+ModuleConfig.getDefaultLocalEndpoint());
			String url_open = "aixcoder://localserver";
			LocalService.openurl(url_open,project);
		}
	}
	public static void loadFile(String project,String fileid,String uuid,String text,String ext){
	}
	/**
	 * Counts local-mode request failures. It is reset on a successful post and after the fifth
	 * failure.
	 */
	public static int localError = 0;//本地服务超时错误

	/**
	 * Cleared after the first local failure, so startLocalServer is tried from calculate only
	 * once.
	 */
	public static boolean firstLocalRequestAttempt = true;

	public static volatile Map<String, String> professionalModelMap = new HashMap<>();

	public static List<LookupElement> toLookupElement(JSONArray jsonArray, String prefix, String beforeCursorLine, String afterCursorLine,CurrentEditorImpl currentEditor,StringBuilder testRequestLog,CachePrefixMatcher myPrefixMatcher,CompletionParameters completionParameters) {
		// Converts each entry of the reply into one long element and up to two short ones, in
		// reply order. Profiler records timings for each step.
		Profiler p = new Profiler();
		List<LookupElement> all = new ArrayList<>(20);
		int size = jsonArray.size();
		List<String> collect;
		Object expectedTypes = null;
		List<Object> tmpContainer = new ArrayList<>();
		// Expected types are only computed when completion parameters exist and findIdeaMethods
		// resolved the reflective handle.
		if(completionParameters != null && JavaCompletionSorting_getExpectedTypesWithDfa != null){
			Lock lock = new ReentrantLock(true);
			lock.lock();
			// runReadAction runs the lambda on the calling thread before returning, so
			// tmpContainer holds the result when it is read below.
			ApplicationManager.getApplication().runReadAction((Runnable) ()->{
				try {
					Object expectedTypesWithDfa = JavaCompletionSorting_getExpectedTypesWithDfa.invoke(null, completionParameters, completionParameters.getPosition());
					tmpContainer.add(expectedTypesWithDfa);
				} catch (IllegalAccessException | InvocationTargetException e) {
					e.printStackTrace();
				}
				lock.unlock();
			});
			lock.lock();lock.unlock();
			expectedTypes = tmpContainer.get(0);
		}
		p.step("get expectedTypes");
		for (int i = 0; i < size; i++) {
			JSONObject json = jsonArray.getJSONObject(i);

			// An entry naming a profile model whose vocabulary is missing triggers a download.
			// Ranking below only uses vocabularies that report SUCCESS.
			if(json.containsKey("realProfModel")){//词汇表不存在时下载
				String realProfModel = json.getString("realProfModel");
				VocabType extVocab = Vocab.isExtVocab(realProfModel);
				if(extVocab == VocabType.NULL){
					Vocab.downloadVocab(realProfModel);
				}
			}

			collect = new ArrayList<>();
			// A fresh collect per entry; getSystem fills it with visible candidates starting with
			// this entry's current.
			List<LookupElement> _items = getSystem(collect,currentEditor,json.getString("current"));//根据当前的current从上一次的list统计中，过滤出后续可插入的项
			Set<String> prioritizedItems = new HashSet<>();
			// Gathers lookup strings whose type is assignable to any expected type. Sort.results
			// receives them as prioritized items.
			if(expectedTypes != null){
				Object _expectedTypes = expectedTypes;
				Lock lock = new ReentrantLock(true);
				lock.lock();
				ApplicationManager.getApplication().runReadAction((Runnable) ()->{
					for (LookupElement item : _items) {
						try {
							Object itemType = JavaCompletionUtil_getLookupElementType.invoke(null, item);
							if (itemType == null) continue;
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
				lock.lock();lock.unlock();
			}
			p.step("filter expectedTypes");

			// The long element is built before the short ones, so the short ones can skip strings
			// the long one already added.
			toLonglookupElement(json, beforeCursorLine, prefix, afterCursorLine,all,currentEditor,collect);
			p.step("toLonglookupElement");
			// Entries without nosamode yield only the long element.
			if(!json.containsKey("nosamode")) continue;
			JSONObject nosamode = json.getJSONObject("nosamode");
			// With static filtering allowed, short results come from Sort.results using local
			// candidates and the vocabulary. Otherwise the server's own sort list is used.
			if(nosamode.containsKey("sortAllowStaticFilter") && nosamode.getBoolean("sortAllowStaticFilter")) {
				// With no candidates or no model name, the entry gets no short results.
				if(!(collect.size() > 0 && json.containsKey("realProfModel"))){
					continue;
				}
				String realProfModel = json.getString("realProfModel");
				VocabType extVocab = Vocab.isExtVocab(realProfModel);
				if(extVocab != VocabType.SUCCESS) continue;
				Map<String, Integer> vocab = Vocab.vocab(realProfModel);
				List<SortData> results  = Sort.results(collect,nosamode.getJSONArray("rawProbs"),nosamode.getJSONArray("probsHistory"),prioritizedItems,vocab,realProfModel);
				p.step("Sort.results");
				if(results.size() > 0){
					// Up to ten ranked results go to the dev log; only the best one is kept, and
					// the prefix matcher may still drop it.
					List<SortData> sortData = results.subList(0,results.size() > 10 ? 10 : results.size());
					if(CommonUtil.isDev()){
						testRequestLog.append("插件计算结果(打印10个，插入第一个):\n");
						sortData.forEach(e -> {
							List<String> stringList = e.getProbs().stream().map(ex -> {
								return ex.toString();
							}).collect(Collectors.toList());
							testRequestLog.append(e.getToken()).append(":").append(e.getProb()).append("--").append(String.join("-", stringList)).append("\n");
						});
					}
					results = results.subList(0,1);
					if(myPrefixMatcher != null)
						results = results.stream().filter(e -> {
							String token = e.getToken();
							if(myPrefixMatcher.prefixMatches(token)) return true; return false;
						}).collect(Collectors.toList());
				}
				p.step("Sort.results...");
				toSortlookupElementNew(results,all,currentEditor,json.getString("current"));
			}else{
				toSortlookupElement(json,all,currentEditor);
			}
			p.step("rest");
		}
		return all;
	}
	
	// go语言interface后的大括号不做缩进处理
	public static boolean isIndent(List<String> _candidates){
		// Only for the Go extension string: when the second-to-last token contains "terface", as
		// in [..., "interface", "{"], false is returned.
		String ext = ApplicationConfig.getInstance().getExt();
		if(ext.equals("go(Go)") && _candidates.size() >= 2){
			int item = _candidates.size() - 2;
			String s = _candidates.get(item);
			if(s.lastIndexOf("terface") != -1) return false;
		}
		return true;
	}
	
	/**
	 * Merges the trailing completion into the tokens and adds line breaks after a final "{". It
	 * returns the new keySize, the number of characters that end up after the caret.
	 */
	public static int setIndentation(List<String> _candidates,List<String> r_completion,int keySize,String beforeCursorLine,EditorImpl editor){
		if (r_completion == null) r_completion = new ArrayList<>();
		// A trailing <BREAK> is removed first, so the "{" checks below see the real last token.
		if("<BREAK>".equals(_candidates.get(_candidates.size()-1))){//返回结果末尾会出现break标签，删掉
			_candidates.remove(_candidates.size()-1);
		}
		// Several trailing tokens after a final "{": <ENTER> tags are dropped, and a blank
		// indented line is added after the first "{". keySize becomes indent length plus 2.
		if(r_completion.size() > 1){
			if("{".equals(_candidates.get(_candidates.size()-1))){
				//大括号后手动断行
				System.out.println("setIndentation--->1");
				_candidates.addAll(r_completion);
				List<String> collect = _candidates.stream().filter(e->!e.equals("<ENTER>")).collect(Collectors.toList());
				_candidates.clear();
				_candidates.addAll(collect);
				ArrayList<String> strings = new ArrayList<String>(_candidates);
				int j = 0;
				for (int i = 0; i < strings.size(); i++){
					if(strings.get(i).equals("{")){
						j = i;
						break;
					}
				}
				StringBuilder fillSB = new StringBuilder();
				StringBuilder oneIndentSB = new StringBuilder();
				//获取缩进空格
				String blankHead = null;
				String trimLine = beforeCursorLine.trim();
				// Leading whitespace of the line; a blank line gives "" here.
				if(trimLine.length() > 0) blankHead = beforeCursorLine.substring(0, beforeCursorLine.indexOf(trimLine));
				else blankHead = "";
				JavaLangOptions javaLangOpt =  (JavaLangOptions)JavaLangOptions.getInstance("java", new EditorHelper(editor));
				int indentBlankSize = 0;
				if(javaLangOpt != null){
					// Indentation is always written as spaces. A tab style uses indent size times
					// tab size, so 1 and 4 give four spaces.
					switch (javaLangOpt.getIndentType()){
						case '\t':
							indentBlankSize = javaLangOpt.getIndentSize() * javaLangOpt.getTabSize();break;
						case ' ':
							indentBlankSize = javaLangOpt.getIndentSize(); break;
						default:
							indentBlankSize = 0;
					}
				}
				for (int i=0;i<indentBlankSize;i++){
					oneIndentSB.append(" ");
				}
				fillSB.append("\n").append(blankHead).append(oneIndentSB).append("\n").append(blankHead);
				_candidates.add(j+1,fillSB.toString());
				keySize = blankHead.length()+2;
			}else{
				// Several trailing tokens without a final "{": they are appended with each <ENTER>
				// turned into a newline.
				System.out.println("setIndentation--->2");
				_candidates.addAll(r_completion);
				List<String> collect3 = _candidates.stream().map(e -> {
					if (e.equals("<ENTER>"))
						return "\n";
					else
						return e;
				}).collect(Collectors.toList());
				_candidates.clear();
				_candidates.addAll(collect3);
			}
		}else{
			// One trailing "}" after "{" opens a blank indented line. For example, a 4-space lead
			// with a 4-space indent adds "\n        \n    ", and keySize becomes 1+4+1=6.
			if("{".equals(_candidates.get(_candidates.size()-1)) && keySize == 1 && "}".equals(r_completion.get(0)) && isIndent(_candidates)){
				//大括号后直接断行
				System.out.println("setIndentation--->3");
				StringBuilder fillSB = new StringBuilder();
				StringBuilder oneIndentSB = new StringBuilder();
				//获取缩进空格
				String blankHead = null;
				String trimLine = beforeCursorLine.trim();
				if (trimLine.length() > 0)
					blankHead = beforeCursorLine.substring(0, beforeCursorLine.indexOf(trimLine));
				else
					blankHead = beforeCursorLine;
				JavaLangOptions javaLangOpt = (JavaLangOptions) JavaLangOptions.getInstance("java", ApplicationConfig.getInstance().getEditorHelper());
				int indentBlankSize = 0;
				if (javaLangOpt != null) {
					switch (javaLangOpt.getIndentType()) {
						case '\t':
							indentBlankSize = javaLangOpt.getIndentSize() * javaLangOpt.getTabSize();
							break;
						case ' ':
							indentBlankSize = javaLangOpt.getIndentSize();
							break;
						default:
							indentBlankSize = 0;
					}
				}
				for (int i = 0; i < indentBlankSize; i++) {
					oneIndentSB.append(" ");
				}
				fillSB.append("\n").append(blankHead).append(oneIndentSB).append("\n").append(blankHead);
				_candidates.add(fillSB.toString());
				keySize += blankHead.length() + 1;
			}
			_candidates.addAll(r_completion);
		}
		return keySize;
	}
	
	/**
	 * Step timer. step appends "msg total(sinceLast)" in milliseconds; a start at 1000 with steps
	 * at 1030 and 1050 gives "a 30(30)" and "b 50(20)".
	 */
	public static class Profiler {
		private final long s;
		private long t;
		private final StringBuilder sb = new StringBuilder();

		{
			s = t = System.currentTimeMillis();
		}

		public void step(String msg) {
			long t = System.currentTimeMillis();
			StringBuilder l = new StringBuilder(msg);
			l.append(" ");
			l.append(t - s);
			l.append("(");
			l.append(t - this.t);
			l.append(")");
			sb.append(l);
			sb.append('\n');
			this.t = t;
		}

		@Override
		public String toString() {
			return sb.toString();
		}
	}

	/**
	 * Builds one long element from an entry's tokens, unless static filtering shows the first
	 * token is not among the local candidates.
	 */
	public static void toLonglookupElement(JSONObject json, String beforeCursorLine, String prefix, String afterCursorLine,List<LookupElement> all,CurrentEditorImpl currentEditor,List<String> collect){
		List<String> _candidates = (List<String>)json.get("tokens");
		String current = json.getString("current");
		if (_candidates.size() > 0) {
			List<String> r_completion = (List<String>) json.get("r_completion");
			int keySize = 0;
			if(r_completion != null && !r_completion.isEmpty()){
				// keySize is the length of the trailing completion, counting each placeholder tag
				// as 1. For example, ["<ENTER>", "}"] gives 2.
				for (String string : r_completion) {
					if(!filter.contains(string)) keySize+=string.length();
					else keySize+=1;
				}
			}
			if (!_candidates.isEmpty()){
				ApplicationInfo instance = ApplicationInfo.getInstance();
				// In IDE builds whose name contains "2017.", a trailing "." token is dropped.
				if(instance.getFullApplicationName().contains("2017.")){
					String s = _candidates.get(_candidates.size() - 1);
					if(s.equals(".")) _candidates.remove(_candidates.size()-1);
				}
				// After a space, long results are not checked against the short results.
				if (MyKeyListener.keyCode != KeyEvent.VK_SPACE && json.containsKey("nosamode")) {
					JSONObject nosamode = json.getJSONObject("nosamode");
					// When local candidates exist and current plus the first token is not one of
					// them, the long result is skipped.
					if (nosamode.containsKey("sortAllowStaticFilter") && nosamode.getBoolean("sortAllowStaticFilter")
							&& collect.size() > 0 && !collect.contains(current + _candidates.get(0))) {//过滤掉短结果以外的结果
						return;//说明不是该current的长结果
					}
				}
				keySize = setIndentation(_candidates, r_completion, keySize, beforeCursorLine, (EditorImpl) currentEditor.getEditor());
				int length = current.length();
				prefix.substring(prefix.length() - length);
				String fill = TokenUtils.renderTokens(beforeCursorLine, _candidates, current,currentEditor,"");
				FillElement fillElement = new FillElement(current + fill, prefix, _candidates , current, keySize, beforeCursorLine, afterCursorLine, current + fill);
				fillElement.setRescues((List<JSONObject>) json.get("rescues"));
				LookupElement lookupElement = createLookupElement(fillElement);
				// Single-character results are not offered.
				if (lookupElement.getLookupString().length() > 1)
					all.add(lookupElement);
			}
		}
	}
	
	/**
	 * Each sort entry is read as [probability, token, optional options]. Entries shorter than two
	 * are skipped, and a true "forced" option gives type 3 instead of 1.
	 */
	public static void toSortlookupElement(JSONObject json,List<LookupElement> all,CurrentEditorImpl currentEditor){
		JSONArray jsonArray_sort = json.getJSONArray("sort");
		if(jsonArray_sort == null || jsonArray_sort.size() == 0) return;
		String line = CommonUtil.getBeforeCursorLine();//取出删除尾部定位标记后的当前行
		String current = json.getString("current");
		List<LookupElement> sortAll = new ArrayList<>(jsonArray_sort.size());
		// Lookup strings already produced, so a short result equal to one of them is skipped.
		List<String> allStrings = all.stream().map(e -> {//将长结果过滤
			return e.getLookupString();
		}).collect(Collectors.toList());
		int size = jsonArray_sort.size();
		for (int i = 0;i < size;i++){
			JSONArray sortArray = jsonArray_sort.getJSONArray(i);
			int entrySize = sortArray.size();
			if(entrySize < 2) continue;
			String token = sortArray.getString(1);
			String fill = TokenUtils.renderTokens(line,Arrays.asList(token),current,currentEditor,"");
			int type = 1;
			if(sortArray.size() > 2){
				JSONObject jsonObject = sortArray.getJSONObject(2);
				if(jsonObject.getBooleanValue("forced")){
					type = 3;
				}
			}
			LookupElement lookupElement = createLookupElement(new FillElement(fill,"",fill,current,type));
			if(allStrings.size() > 0 && allStrings.contains(lookupElement.getLookupString())) continue;//过滤掉已经添加进长结果的短结果
			//相邻概率相同的排序结果记录下来
			if(
				i > 0 &&
				jsonArray_sort.getJSONArray(i - 1).getDouble(0).equals(sortArray.getDouble(0))
			) {
				topProbability.add(jsonArray_sort.getJSONArray(i - 1).getString(1));
				topProbability.add(sortArray.getString(1));
			}
			if(lookupElement.getLookupString().length() > 1)
				sortAll.add(lookupElement);
		}
		all.addAll(sortAll);
	}
	
	/**
	 * Same conversion for locally ranked results, capped at the first two. Forced entries get type
	 * 3, and strings already present are skipped.
	 */
	public static void toSortlookupElementNew(List<SortData> jsonArray_sort,List<LookupElement> all,CurrentEditorImpl currentEditor,String current){
		if(jsonArray_sort == null || jsonArray_sort.size() == 0) return;
		String line = CommonUtil.getBeforeCursorLine();//取出删除尾部定位标记后的当前行
		List<LookupElement> sortAll = new ArrayList<>(jsonArray_sort.size());
		List<String> allStrings = all.stream().map(e -> {//将长结果过滤
			return e.getLookupString();
		}).collect(Collectors.toList());
		int size = jsonArray_sort.size();
		if(size > 2) size = 2;
		for (int i = 0;i < size;i++){
			SortData sortArray = jsonArray_sort.get(i);
			String token = sortArray.getToken();
			String fill = TokenUtils.renderTokens(line,Arrays.asList(token),current,currentEditor,"");
			int type = 1;
			if(sortArray.isForced()){
				type = 3;
			}
			LookupElement lookupElement = createLookupElement(new FillElement(fill,"",fill,current,type));
			if(allStrings.size() > 0 && allStrings.contains(lookupElement.getLookupString())) continue;//过滤掉已经添加进长结果的短结果
			if(lookupElement.getLookupString().length() > 1)
				sortAll.add(lookupElement);
		}
		all.addAll(sortAll);
	}
	
	/**
	 * 根据FillElement构建LookupElement
	 * @param fillElement
	 * @return
	 */
	private static LookupElement createLookupElement(FillElement fillElement) {
		LookupElementBuilder lookupElementBuilder = LookupElementBuilder.create(fillElement);
		// Only long results get the insert handler; short ones are inserted as plain lookup
		// strings.
		if(fillElement.getType() == 0){//长结构插入InsertHandler
			lookupElementBuilder = lookupElementBuilder.withInsertHandler(new InsertHandler<LookupElement>() {
				@Override
				public void handleInsert(@NotNull InsertionContext insertionContext, @NotNull LookupElement lookupElement) {
					if (lookupElement.getObject() instanceof FillElement) {
						EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
						// keySize comes from the captured FillElement. Moving the caret back by it
						// places the caret before the closing text that follows it.
						int keySize = fillElement.getKeySize();
						if(editorHelper != null){
							if(keySize != 0)
								editorHelper.moveCaretToOffset(editorHelper.getCaretOffset() - fillElement.getKeySize());//获取的keySize是来自于插入后的光标，需要移动到之前的位置
						}
						// 全局Rescues,这里获取是最新的import再插
						insertImport(fillElement);
						String lookupString = lookupElement.getLookupString();
						if(keySize != 0){
							try {
								// Looks at the last keySize+1 characters. For example, "foo.()"
								// with keySize 2 gives ".()", which starts with a dot, so
								// completion reopens.
								lookupString = lookupString.substring(lookupString.length()-1-keySize);
								if(lookupString.startsWith(".")){
									OpenCompletionContributor.open(insertionContext.getEditor(), null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							if (lookupElement.getLookupString().endsWith(".")) {
								OpenCompletionContributor.open(insertionContext.getEditor(), null);
							}
						}
					}
				}
			});
		}
        lookupElementBuilder = lookupElementBuilder.withRenderer(new LookupElementRenderer<LookupElement>() {
			@Override
			public void renderElement(LookupElement element, LookupElementPresentation presentation) {
				// Runs of spaces collapse to one, and a trailing space remains; "a  b" shows as "a
				// b ".
				String fill = ((FillElement) element.getObject()).getShowFill();
				String[] strings = fill.split(" ");
				StringBuilder sb = new StringBuilder();
				for (String string : strings) {
					if(!"".equals(string)) sb.append(string.trim()).append(" ");
				}
				fill = sb.toString();
				presentation.setItemText(fill);
				presentation.setIcon(CommonUtil.getIcon());
				presentation.setTypeText("aiXcoder");
			}
		});
		// Every aiXcoder element gets grouping 999 and has its lookup string recorded in
		// allResults.
		LookupElement element = PrioritizedLookupElement.withGrouping(lookupElementBuilder, 999);
		allResultsAdd(element.getLookupString());
		return element;
	}

	public static String getEntered() {
		return "";
	}

    /**
     * 检测当前字符可否输入
     * @param line
     * @param c
     * @return
     */
    public static boolean isCharacter(String line, String c,String p) {
    	// current is appended because the caller's line does not contain it. For ")" or "}", a
    	// balanced count gives false; any imbalance gives true, and every other character gives
    	// true.
    	line = line+p;//兼容从上层获取line，该line不带current，而字符需要排除current的
    	if(")".equals(c)){
    		int l = 0;//左括号计数
    		int r = 0;//右括号计数
    		for(int i=0;i<line.length();i++){
    			String of = String.valueOf(line.charAt(i));
    			if("(".equals(of)) l++;
    			if(")".equals(of)) r++;
    		}
    		if(l == r) return false;
    		if(l > r) return true;
    	}else if("}".equals(c)){
    		int l = 0;//左括号计数
    		int r = 0;//右括号计数
    		for(int i=0;i<line.length();i++){
    			String of = String.valueOf(line.charAt(i));
    			if("{".equals(of)) l++;
    			if("}".equals(of)) r++;
    		}
    		if(l == r) return false;
    		if(l > r) return true;
    	}
		return true;
	}

	private final static Logger logger = Logger.getInstance(AutoHint_local.class);

	private static final List<String> illegalChar = Arrays.asList(";");

	static boolean healthExamination = true;

	static  volatile JSONObject  lastData = new JSONObject();
	static volatile long lastTime = 0l;

	/**
	 * Cleared by startLocalServer after the first successful probe, so warmup runs once.
	 */
	static volatile boolean startLocalServerWarmup = true;

	/**
	 * 通过反射查找Java补全相关方法
	 */
	static Method JavaCompletionSorting_getExpectedTypesWithDfa = null;
	static Method JavaCompletionUtil_getLookupElementType = null;
	static Method ExpectedTypeInfoClz_getType = null;
	static Method PsiTypeClz_isAssignableFrom = null;
	/**
	 * Incremented before each attempt. Attempts stop once the last handle is found or the count
	 * exceeds 5, which allows six tries.
	 */
	static int  findIdeaMethodsFailedCount  = 0;
	public static void findIdeaMethods() {
		if (PsiTypeClz_isAssignableFrom != null || findIdeaMethodsFailedCount > 5)
			return;

		findIdeaMethodsFailedCount++;

		// Takes the first plugin, in list order, whose id matches either Java plugin id; its class
		// loader is used to load the completion classes.
		IdeaPluginDescriptor[] plugins = PluginManagerCore.getPlugins();
		IdeaPluginDescriptor plugin = null;
		for (IdeaPluginDescriptor ideaPluginDescriptor : plugins) {
			String idString = ideaPluginDescriptor.getPluginId().getIdString();
			if ("com.intellij.javaee".equals(idString)) {
				plugin = ideaPluginDescriptor;
				break;
			}
			if ("com.intellij.java".equals(idString)) {
				plugin = ideaPluginDescriptor;
				break;
			}
		}

		ClassLoader pluginClassLoader;
		// Without such a plugin, the class is looked up through this class's own loader. If
		// absent, the method returns and the attempt still counts.
		if (plugin == null) {
			try {
				Class<?> c = Class.forName("com.intellij.codeInsight.completion.JavaCompletionSorting");
				pluginClassLoader = c.getClassLoader();
			} catch (ClassNotFoundException e) {
				return;
			}
		} else {
			pluginClassLoader = plugin.getPluginClassLoader();
		}

		try {
			Class<?> JavaCompletionSortingClz = Class.forName("com.intellij.codeInsight.completion.JavaCompletionSorting", false, pluginClassLoader);
			JavaCompletionSorting_getExpectedTypesWithDfa = JavaCompletionSortingClz.getDeclaredMethod("getExpectedTypesWithDfa", CompletionParameters.class, PsiElement.class);
			JavaCompletionSorting_getExpectedTypesWithDfa.setAccessible(true);

			Class<?> ExpectedTypeInfoClz = Class.forName("com.intellij.codeInsight.ExpectedTypeInfo", false, pluginClassLoader);

			Class<?> JavaCompletionUtilClz = Class.forName("com.intellij.codeInsight.completion.JavaCompletionUtil", false, pluginClassLoader);
			JavaCompletionUtil_getLookupElementType = JavaCompletionUtilClz.getDeclaredMethod("getLookupElementType", LookupElement.class);
			JavaCompletionUtil_getLookupElementType.setAccessible(true);

			ExpectedTypeInfoClz_getType = ExpectedTypeInfoClz.getDeclaredMethod("getType");
			ExpectedTypeInfoClz_getType.setAccessible(true);

			// The PsiType class is taken from getType's return type, so no compile-time reference
			// to it is needed.
			Class<?> PsiTypeClz = ExpectedTypeInfoClz_getType.getReturnType();
			PsiTypeClz_isAssignableFrom = PsiTypeClz.getDeclaredMethod("isAssignableFrom", PsiTypeClz);
			PsiTypeClz_isAssignableFrom.setAccessible(true);

		} catch (ClassNotFoundException | NoSuchMethodException e) {
			// Only the first handle is reset, and that is the one toLookupElement checks. The last
			// handle stays null, so a later call tries again.
			JavaCompletionSorting_getExpectedTypesWithDfa = null;
		}
		return;
	}
}
