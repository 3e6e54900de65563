/*
 * Collects class names, imports and class structures from Java editors and passes them to
 * RequestStaticData to send. analyseFile resolves an editor's VirtualFile and takes that file's
 * top-level classes. It gathers qualified names from the file's imports and its own package, then
 * builds entity JSON for each class and sends the imports before the classes. needClassInfo
 * resolves requested class names through package lookup or the full-name and short-name class
 * indexes, then sends the built entities. All PSI reads are wrapped in read actions, so these
 * methods can run off the UI thread.
 */
package com.fenbelor.aixcoder.module.analysis.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.impl.file.impl.JavaFileManager;
import com.intellij.psi.impl.java.stubs.index.JavaFullClassNameIndex;
import com.intellij.psi.impl.java.stubs.index.JavaShortClassNameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.module.analysis.AiXPsiUtils;
import com.fenbelor.aixcoder.module.analysis.ClassEntity;
import com.fenbelor.aixcoder.module.analysis.ClassEntityFactory;
import com.fenbelor.aixcoder.module.analysis.ClassEntityList;
import com.fenbelor.aixcoder.module.analysis.RequestStaticData;
import com.fenbelor.aixcoder.module.common.bus.BusNeedClassInfo;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.predict.CommonPredict;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MyEditorFactoryListener implements EditorFactoryListener {

	/**
	 * 编辑器创建时不做处理
	 *
	 * @param event
	 */
	@Override
	public void editorCreated(@NotNull EditorFactoryEvent event) {
	}

	/**
	 * 解析文件中的类及其导入并发送
	 *
	 * @param editor
	 * @param project
	 */
	public static void analyseFile(Editor editor, Project project) {
		// If no file is found, findClass returns an empty list and the method returns early
		// without sending anything.
		VirtualFile virtualFile = MyEditorFactoryListener.findVirtualFile(editor);
		List<PsiClass> psiClasses = new ArrayList<>(findClass(virtualFile, project));
		if (psiClasses.isEmpty()) {
			return;
		}
		List<String> allStatement = new ArrayList<>();
		JavaFileManager fileManager = JavaFileManager.getInstance(project);
		PsiFile containingFile = AixApplication.runReadAction(() -> PsiManager.getInstance(project).findFile(virtualFile).getContainingFile());
		// Only Java files go on, so for any other PSI file nothing is sent.
		if (containingFile instanceof PsiJavaFile) {
			PsiImportList importList = AixApplication.runReadAction(() -> ((PsiJavaFile) containingFile).getImportList());
			if (importList != null) {
				PsiImportStatement[] importStatements = AixApplication.runReadAction(() -> importList.getImportStatements());
				for (PsiImportStatement importStatement : importStatements) {
					// Imports whose qualified name is null are skipped.
					String text = AixApplication.runReadAction(importStatement::getQualifiedName);
					if (text != null) {
						// An on-demand import like "import java.util.*;" has qualified name
						// "java.util", which resolves as a package, so every class in it is added
						// (for example "java.util.ArrayList"). "import java.util.List;" does not
						// resolve as a package, so "java.util.List" is added as is.
						PsiPackage aPackage = findPackage(fileManager, text);
						if (aPackage != null) {
							PsiClass[] psiClasses1 = AixApplication.runReadAction(aPackage::getClasses);
							for (PsiClass psiClass1 : psiClasses1) {
								allStatement.add(AixApplication.runReadAction(psiClass1::getQualifiedName));
							}
						} else {
							allStatement.add(text);
						}
					}
				}
			}
			// Classes in the file's own package are visible without imports, so their names are
			// added too. If the package is not found, the raw package name is added instead.
			String packageName = AixApplication.runReadAction(() -> ((PsiJavaFile) containingFile).getPackageName());
			PsiPackage currentFilePackage = findPackage(fileManager, packageName);
			if (currentFilePackage != null) {
				PsiClass[] psiClasses1 = AixApplication.runReadAction(currentFilePackage::getClasses);
				for (PsiClass psiClass1 : psiClasses1) {
					allStatement.add(AixApplication.runReadAction(psiClass1::getQualifiedName));
				}
			} else {
				allStatement.add(packageName);
			}
			ClassEntityFactory classEntityFactory = ClassEntityFactory.getInstance();
			List<JSONObject> requestJsonAll = new ArrayList<>();
			// repeatClass is shared by every toJsonList call in this batch, so repeats are tracked
			// across all of the file's classes, not per class.
			Map<String, Integer> repeatClass = new HashMap<>();
			for (PsiClass psiClass : psiClasses) {
				// Classes whose entity comes back null are left out of the request.
				ClassEntity classEntityAll = AixApplication.runReadAction(() -> classEntityFactory.getClassEntityAll(psiClass, true));
				if (classEntityAll != null) {
					requestJsonAll.addAll(classEntityAll.toJsonList(repeatClass));
				}
			}
			// The import names are sent together with the file path and the project base path,
			// before the class payload is sent.
			new RequestStaticData().sendAddImportedClasses("add", allStatement, virtualFile.getPath(), project.getBasePath(), project);
			new RequestStaticData().sendAddClass(requestJsonAll, project.getBasePath(), project);
		}
	}

	@Nullable
	private static PsiPackage findPackage(JavaFileManager fileManager, String text) {
		// Wrapping the call in a read action lets callers on the executor thread look up packages.
		return AixApplication.runReadAction(() -> fileManager.findPackage(text));
	}

	/**
	 * 按导入语句收集已知的类
	 *
	 * @param analysisList
	 * @param library
	 * @param libraryList
	 * @param packageName
	 * @param psiJavaFile
	 */
	private void analysisImportList(List<ClassEntity> analysisList, Map<String, ClassEntity> library, Map<String, ClassEntityList> libraryList, Map<String, ClassEntityList> packageName, PsiJavaFile psiJavaFile) {
		// The library map is keyed by type + "_" + url, and only the entity stored there is added
		// to analysisList. Entities listed under an import but missing from library are skipped.
		PsiImportList importList = ApplicationManager.getApplication().runReadAction((Computable<PsiImportList>) psiJavaFile::getImportList);
		if (importList != null) {
			PsiImportStatement[] importStatements = ApplicationManager.getApplication().runReadAction((Computable<PsiImportStatement[]>) importList::getImportStatements);
			for (PsiImportStatement importStatement : importStatements) {
				String key = ApplicationManager.getApplication().runReadAction((Computable<String>) importStatement::getQualifiedName);
				String text = ApplicationManager.getApplication().runReadAction((Computable<String>) importStatement::getText);
				// A wildcard import is found by its text after removing only newlines and spaces.
				// For example, "import java.util .* ;" becomes "importjava.util.*;", which ends
				// with ".*;". Such imports are looked up in packageName, and all other imports in
				// libraryList.
				if (text.replaceAll("\n", "").replaceAll(" ", "").endsWith(".*;")) {
					if (packageName.containsKey(key)) {
						ClassEntityList classEntities = packageName.get(key);
						for (ClassEntity classEntity : classEntities) {
							if (library.containsKey(String.join("_", classEntity.getType(), classEntity.getUrl()))) {
								analysisList.add(library.get(String.join("_", classEntity.getType(), classEntity.getUrl())));
							}
						}
					}
				} else {
					if (libraryList.containsKey(key)) {
						for (ClassEntity classEntity : libraryList.get(key)) {
							if (library.containsKey(String.join("_", classEntity.getType(), classEntity.getUrl()))) {
								analysisList.add(library.get(String.join("_", classEntity.getType(), classEntity.getUrl())));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * needClassInfoKey holds a per-editor map from request key to the last send time in
	 * milliseconds. The single-thread pool handles needClassInfo tasks one at a time, in the order
	 * they were submitted.
	 */
	static final Key<Map<String, Long>> needClassInfoKey = new Key<Map<String, Long>>("needClassInfoKey");
	static final ExecutorService executorService = Executors.newFixedThreadPool(1);

	/**
	 * 缺数据
	 *
	 * @param needClassInfo
	 */
	public void needClassInfo(JSONArray needClassInfo, Editor editor, String type, CommonPredict commonPredict, BusNeedClassInfo busNeedClassInfo) {
		// All the work runs on the executor, so the caller returns at once. Nothing happens if the
		// editor or its project is null.
		executorService.submit(() -> {
			if (editor != null && editor.getProject() != null) {
				String msg = "缺数据:" + JSON.toJSONString(needClassInfo);
				// A new map is stored on the editor only in the endpoint branch below, so requests
				// without commonPredict leave no timestamps.
				Map<String, Long> stringMap = editor.getUserData(needClassInfoKey);
				if (stringMap == null) {
					stringMap = new HashMap<>();
				}
				if (commonPredict != null) {
					msg = "远程:" + commonPredict.getEndpoint() + "-->" + msg;
					String key = commonPredict.getEndpoint() + needClassInfo.toJSONString();
					// The throttle key is the endpoint followed by the request's JSON text. For
					// example, the same request at t=1000 and again at t=4000 differs by 3000 ms,
					// which is under 5000, so the second is dropped. At t=7000 it differs by 6000
					// ms, so it proceeds and the timestamp is updated.
					if (stringMap.containsKey(key) && System.currentTimeMillis() - stringMap.get(key) < 5000) {
						return;
					}
					stringMap.put(key, System.currentTimeMillis());
					editor.putUserData(needClassInfoKey, stringMap);
				} else {
					msg = "弹框: " + "-->" + msg;
				}
				ConsoleWindow.consoleLog(editor.getProject(), ConsoleWindow.LogLevel.INFO, "needClassInfo:", msg);

				Project project = editor.getProject();
				List<PsiClass> allStatement = new ArrayList<>();
				// Each name takes one of three paths. "com.a.b.*" loads every class of package
				// "com.a.b". A dotted name uses the full-name index. A name starting with A–Z uses
				// the short-name index. Names matching none of these, such as empty or
				// lowercase-first names, are ignored.
				for (int i = 0; i < needClassInfo.size(); i++) {
					String className = needClassInfo.getString(i);
					if (className.endsWith(".*")) {
						JavaFileManager fileManager = JavaFileManager.getInstance(project);
						PsiPackage aPackage = findPackage(fileManager, className.substring(0, className.lastIndexOf(".")));
						if (aPackage != null) {
							allStatement.addAll(List.of(AixApplication.runReadAction(aPackage::getClasses)));
						}
					} else if (className.contains(".")) {
						if (className.contains("$")) {
							// Everything from the first "$" on is dropped, so "com.a.Outer$Inner"
							// is looked up as "com.a.Outer".
							className = className.substring(0, className.indexOf("$"));
						}
						JavaFullClassNameIndex javaFullClassNameIndex = JavaFullClassNameIndex.getInstance();
						String finalClassName = className;
						Collection<PsiClass> allClasses = AixApplication.runReadAction(() -> {
							try {
								// The index lookup is called by reflection. The AiXPsiUtils flag
								// decides whether the key passed is the name string itself or its
								// hashCode. Any exception is printed and null is returned, so that
								// name adds no classes.
								Method method = AiXPsiUtils.JavaFullClassNameIndexGet();
								if (AiXPsiUtils.JavaFullClassNameIndexGetMethodFlag) {
									return (Collection<PsiClass>) method.invoke(javaFullClassNameIndex, finalClassName, project, GlobalSearchScope.allScope(project));
								} else {
									return (Collection<PsiClass>) method.invoke(javaFullClassNameIndex, finalClassName.hashCode(), project, GlobalSearchScope.allScope(project));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						});
						if (allClasses != null) {
							allStatement.addAll(allClasses);
						}
					} else if (className.length() > 0 && String.valueOf(className.charAt(0)).matches("[A-Z]")) {
						JavaShortClassNameIndex javaShortClassNameIndex = JavaShortClassNameIndex.getInstance();
						String finalClassName1 = className;
						Collection<PsiClass> allClasses = AixApplication.runReadAction(() -> {
							try {
								// Same reflective lookup as above, but on the short-name index,
								// with the flag chosen by the short-name index method.
								Method method = AiXPsiUtils.JavaShortClassNameIndexGet();
								if (AiXPsiUtils.JavaShortClassNameIndexGetMethodFlag) {
									return (Collection) method.invoke(javaShortClassNameIndex, finalClassName1, project, GlobalSearchScope.allScope(project));
								} else {
									return (Collection) method.invoke(javaShortClassNameIndex, finalClassName1.hashCode(), project, GlobalSearchScope.allScope(project));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						});
						if (allClasses != null) {
							allStatement.addAll(allClasses);
						}
					}
				}

				if (!allStatement.isEmpty()) {
					/// 请求类
					ClassEntityFactory classEntityFactory = ClassEntityFactory.getInstance();
					List<JSONObject> requestJsonAll = new ArrayList<>();
					Map<String, Integer> repeatClass = new HashMap<>();
					ApplicationManager.getApplication();
					for (PsiClass psiClass : allStatement) {
						// Unlike analyseFile, this uses getClassEntity, not getClassEntityAll, and
						// repeatClass again spans the whole batch.
						ClassEntity classEntity = AixApplication.runReadAction(() -> classEntityFactory.getClassEntity(psiClass));
						requestJsonAll.addAll(classEntity.toJsonList(repeatClass));
					}
					if (!requestJsonAll.isEmpty()) {
						// If busNeedClassInfo has an endpoint, the overload that takes the
						// endpoint is used; otherwise the default sendAddClass is used.
						if (busNeedClassInfo.getEndpoint() != null) {
							new RequestStaticData().sendAddClass(requestJsonAll, project.getBasePath(), project, busNeedClassInfo.getEndpoint());
						} else {
							new RequestStaticData().sendAddClass(requestJsonAll, project.getBasePath(), project);
						}
					}
				}
			}
		});
	}

	@Nullable
	public static VirtualFile findFile(String text) {
		return VirtualFileManager.getInstance().findFileByUrl(text);
	}

	@Nullable
	public static VirtualFile findVirtualFile(Document document) {
		String s = document.toString();
		String pathValue = VirtualFileManager.extractPath(s);
		String text = "file://" + pathValue;
		String text1 = text.substring(0, text.lastIndexOf("]"));
		if (text1.lastIndexOf(".java") != -1) {
			text1 = text1.substring(0, text1.lastIndexOf(".java") + 5);
		}
		return findFile(text1);
	}

	@Nullable
	public static VirtualFile findVirtualFile(Editor editor) {
		// Only EditorImpl instances are handled, and any other editor gives null. If the editor
		// has no VirtualFile, the path is taken from its document text instead.
		if (editor instanceof EditorImpl) {
			EditorImpl viewer = (EditorImpl) editor;
			VirtualFile virtualFile = viewer.getVirtualFile();
			if (virtualFile != null) {
				return virtualFile;
			} else {
				return findVirtualFile(editor.getDocument());
			}
		}
		return null;
	}

	public static List<PsiClass> findClass(@Nullable VirtualFile virtualFile, Project project) {
		if (virtualFile == null) {
			return new ArrayList<>();
		}
		PsiManager psiManager = PsiManager.getInstance(project);
		// read 多一次访问控制
		List<PsiClass> childrenOfAnyType = ApplicationManager.getApplication().runReadAction((Computable<List<PsiClass>>) () -> PsiTreeUtil.getChildrenOfAnyType(psiManager.findFile(virtualFile), PsiClass.class));
		return childrenOfAnyType;
	}
}
