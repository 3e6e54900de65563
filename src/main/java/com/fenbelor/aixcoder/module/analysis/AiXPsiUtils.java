/*
 * Static helpers over the IntelliJ PSI for the plugin's editor features: they find the PSI file,
 * class, variable type and scope string at a caret, rewrite nested-class names into binary `$`
 * form, and resolve package names. Import handling runs in three stages. The public `addImports`
 * reads and tokenizes the document on the calling thread. The private overload then probes
 * references inside a read action on a pooled thread and collects `AddImportAction`s, which run
 * later on the event-dispatch thread. Two reflective lookups cache the index `get` methods and set
 * static flags telling callers which key type the found overload takes.
 */
package com.fenbelor.aixcoder.module.analysis;

import com.intellij.codeInsight.completion.JavaPsiClassReferenceElement;
import com.intellij.codeInsight.daemon.impl.actions.AddImportAction;
import com.intellij.codeInsight.daemon.impl.quickfix.ImportClassFix;
import com.intellij.codeInsight.intention.IntentionActionDelegate;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.psi.JavaResolveResult;
import com.intellij.psi.PsiAnnotatedJavaCodeReferenceElement;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiJavaReference;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.PsiImplUtil;
import com.intellij.psi.impl.compiled.ClsJavaCodeReferenceElementImpl;
import com.intellij.psi.impl.java.stubs.index.JavaFullClassNameIndex;
import com.intellij.psi.impl.java.stubs.index.JavaShortClassNameIndex;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.psi.impl.source.PsiJavaCodeReferenceElementImpl;
import com.intellij.psi.impl.source.resolve.JavaResolveUtil;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.impl.source.resolve.VariableResolverProcessor;
import com.intellij.psi.impl.source.tree.java.PsiLocalVariableImpl;
import com.intellij.psi.scope.util.PsiScopesUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.ReflexFactory;
import com.fenbelor.aixcoder.module.analysis.listener.MyDocumentListener;
import com.fenbelor.aixcoder.module.analysis.listener.MyEditorFactoryListener;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class AiXPsiUtils {

  /**
   * 获取 PSIFile
   *
   * @param editor Editor
   * @return PSIFile可能为null
   */
  public static PsiFile findPsiFile(EditorImpl editor) {
    // `requireNonNull` throws a NullPointerException when the editor has no project, so no null is
    // returned in that case.
    PsiManager manager = PsiManager.getInstance(Objects.requireNonNull(editor.getProject()));
    return manager.findFile(editor.getVirtualFile());
  }

  /**
   * 查询当前下标的变量类型
   *
   * @param currentLocal 当前坐标
   * @param variableName 变量名
   * @return 变量类型
   */
  public static String findVariableNameType(PsiElement currentLocal, String variableName) {
    // Only direct child statements of the enclosing method body are collected, so declarations
    // nested in inner blocks are not seen here. A caret outside any method makes `getParentOfType`
    // return null, and `requireNonNull` then throws.
    List<PsiDeclarationStatement> psiDeclarationStatementList =
        PsiTreeUtil.getChildrenOfAnyType(
            Objects.requireNonNull(
                PsiTreeUtil.getParentOfType(currentLocal, PsiMethod.class)).getBody(),
            PsiDeclarationStatement.class);

    for (PsiDeclarationStatement psiDeclarationStatement : psiDeclarationStatementList) {
      PsiNamedElement psiNamedElement = PsiTreeUtil
          .getChildOfType(psiDeclarationStatement, PsiNamedElement.class);
      // The first named child of each declaration statement is checked, so a statement declaring
      // several variables is matched only by its first one.
      if (variableName.equals(Objects.requireNonNull(psiNamedElement).getName())
          && psiNamedElement instanceof PsiLocalVariableImpl) {

        PsiLocalVariableImpl psiLocalVariable = (PsiLocalVariableImpl) psiNamedElement;
        return psiLocalVariable.getType().getCanonicalText();
      }
    }
    // Falls back to the fields that are direct children of the enclosing class. The first field
    // with the same name wins, and null is returned when neither search matches.
    List<PsiField> psiFieldList =
        PsiTreeUtil.getChildrenOfAnyType(
            PsiTreeUtil.getContextOfType(currentLocal, PsiClass.class), PsiField.class);
    for (PsiField psiField : psiFieldList) {
      if (variableName.equals(psiField.getName())) {
        return psiField.getType().getCanonicalText();
      }
    }

    return null;
  }

  /**
   * Collects every file or directory under `projectFile` whose path ends with `suffix` into the
   * caller's list. A null root adds nothing.
   */
  public static void find(
      VirtualFile projectFile, List<VirtualFile> virtualFileList, final String suffix) {
    if (projectFile == null) {
      return;
    }
    VfsUtilCore.visitChildrenRecursively(
        projectFile,
        new VirtualFileVisitor<VirtualFile>() {
          @Override
          public boolean visitFile(@NotNull final VirtualFile file) {
            if (file.getPath().endsWith(suffix)) {
              virtualFileList.add(file);
            }
            // Returning true keeps the visitor descending into every subdirectory.
            return true;
          }
        });
  }

  /**
   * Rewrites a dotted nested-class name into binary form, keeping any generic suffix unchanged.
   * For example, package "com.a" and type "com.a.Outer.Inner<String>" give the remainder
   * "Outer.Inner" plus "<String>", and the result is "com.a.Outer$Inner<String>". A type outside
   * the package, a top-level type, or a null argument is returned as given.
   */
  public static String typeText(final String packageName, final String type) {
    if (type == null || packageName == null) {
      return type;
    } else {
      if (!type.startsWith(packageName)) {
        return type;
      }

      String typeSubString = type.substring(packageName.length() + 1);
      if (typeSubString.contains("<")) {
        String prefix = typeSubString.substring(0, typeSubString.indexOf("<"));
        String postFix = typeSubString.substring(typeSubString.indexOf("<"));
        if (prefix.contains(".")) {
          // The replacement "\\$" yields a literal `$` for each dot. Dots inside the generic
          // arguments sit in `postFix` and are left as they are.
          return String.join(".", packageName, prefix.replaceAll("\\.", "\\$")) + postFix;
        } else {
          return type;
        }
      } else {
        if (typeSubString.contains(".")) {
          return String.join(".", packageName, typeSubString.replaceAll("\\.", "\\$"));
        } else {
          return type;
        }
      }
    }
  }

  /**
   * 查找类文件
   *
   * @param psiFile PSI文件
   * @param offset  光标位置
   * @return 包含该位置的类，没有则为null
   */
  public static PsiClass findPsiClass(final PsiFile psiFile, int offset) {
    PsiClass[] psiClasses = null;
    // Only the top-level classes of a Java file are checked, and the first one whose text range
    // contains the offset is returned.
    if (psiFile instanceof PsiJavaFile) {
      psiClasses = ((PsiJavaFile) psiFile).getClasses();
      if (psiClasses != null) {
        for (PsiClass aClass : psiClasses) {
          if (aClass.getTextRange().contains(offset)) return aClass;
        }
      }
    }
    return null;
  }

  /**
   * Builds the scope string for the caret, returning "" when the document has no virtual file,
   * there is no project, the file is not Java, or no class entity is found. Each PSI lookup is
   * wrapped in its own read action.
   */
  public static String scope(CurrentEditorImpl editor) {
    String scope = "";
    VirtualFile virtualFile =
        MyEditorFactoryListener.findVirtualFile(editor.getEditor().getDocument());
    Project project = editor.getProject();
    if (virtualFile == null || project == null) {
      return scope;
    }
    PsiFile psiFile = AixApplication.runReadAction(() -> PsiManager.getInstance(project).findFile(virtualFile));
    if (psiFile instanceof PsiJavaFile) {
        ClassEntity classEntity = AixApplication.runReadAction(() -> MyDocumentListener.findClassEntity((PsiJavaFile)psiFile,editor));

        if(classEntity!=null){
          MethodEntity methodEntity = AixApplication.runReadAction(() -> MyDocumentListener.findMethodEntityNew((PsiJavaFile)psiFile, editor));
            if(methodEntity!=null){
                TextRange methodTextRange=methodEntity.getTextRange();
                TextRange classTextRange=classEntity.getTextRange();
                // The method range must lie strictly inside the class range. For example, a class
                // at 0..500 and a method at 20..100 produce the method scope, while a method
                // sharing either boundary with the class falls back to the class scope.
                if(methodTextRange.getStartOffset()>classTextRange.getStartOffset()&&methodTextRange.getEndOffset()<classTextRange.getEndOffset()) {
                    scope=  methodEntity.toScope(classEntity,editor.getCaretOffset());
                    ConsoleWindow.consoleLog(project, ConsoleWindow.LogLevel.INFO, "scope:", scope);
                    RequestStaticData requestStaticData = new RequestStaticData();
                    // Only when a method scope is chosen, the method's parameter lists (plain and
                    // lambda) are sent with the project base path and the scope through
                    // `RequestStaticData`.
                    requestStaticData.sendAddTypeDefinition(methodEntity.toJsonParameterList( classEntity), AixApplication.runReadAction(project::getBasePath),project,methodEntity.toJsonParameterListLambda(classEntity),scope);
                }else{
                    scope=  classEntity.toScope();
                }
            }else {
                //没找到method，默认获取类路径
                scope=  classEntity.toScope();
            }
        }
    }

    return scope;
  }

  /**
   * Returns the item's qualified name, converted to `$` form when the class is nested.
   * `getParentOfType` is strict here, so it finds a class only when the item's class is declared
   * inside another one. For example, "com.a.Outer.Inner" in package "com.a" becomes
   * "com.a.Outer$Inner".
   */
  public static String findAnyLastPackage(JavaPsiClassReferenceElement item) {

    String anyPackage = item.getQualifiedName();
    JavaPsiClassReferenceElement element = item;
    PsiClass object = AixApplication.runReadAction(element::getObject);
    PsiClass parentOfType =
        AixApplication.runReadAction(() -> PsiTreeUtil.getParentOfType(object, PsiClass.class));
    if (parentOfType != null) {
      PsiFile containingFile = parentOfType.getContainingFile();
      if (containingFile instanceof PsiJavaFile) {
        String currentPackerName = ((PsiJavaFile) containingFile).getPackageName();
        String s = typeText(currentPackerName, anyPackage);
        anyPackage = s;
      }
    }
    return anyPackage;
  }

  public static void addImports(EditorHelper editorHelper, int startOffset) {
    EditorImpl editor = (EditorImpl) editorHelper.getEditor();
    Project project = editor.getProject();
    if (project == null) {
      return;
    }
    PsiManager psiManager = PsiManager.getInstance(project);
    PsiFile psiFile = psiManager.findFile(editor.getVirtualFile());
    // Committing all documents first makes the PSI looked up below reflect the text just typed.
    PsiDocumentManager.getInstance(editor.getProject()).commitAllDocuments();
    int endOffset = 0;
    if (psiFile != null) {
      // The substring begins one character after `startOffset`, so `endOffset` ends up at the
      // document length minus one. For a 100-character document and `startOffset` 40, the
      // substring has 59 characters, `endOffset` is 99, and `text` covers offsets 40 to 98.
      String substring = editor.getDocument().getText().substring(startOffset + 1);
      endOffset = startOffset + substring.length();
      String[] words = new String[] {};
      try {
        String text = editor.getDocument().getText().substring(startOffset, endOffset);
        // The flag stays true until an uppercase ASCII letter is seen. Characters that are not
        // letters are skipped.
        boolean isContainsUpper = true;
        for (int i = 0; i < text.length(); i++) {
          String word = String.valueOf(text.charAt(i));
          boolean ReverseMatch = word.matches("[a-zA-Z]");
          if (!ReverseMatch) {
            continue;
          }
          boolean b = word.matches("[A-Z]");
          if (b) {
            isContainsUpper = false;
            break;
          }
        }
        // 没有大写字母时不可能引用类，无需导入
        if (isContainsUpper) {
          return;
        }
        // Each separator is replaced by exactly one space, so the word lengths plus one separator
        // each still map back to document offsets. Splitting on single spaces turns adjacent
        // separators into empty words, and each empty word still counts as one position.
        text = text.replaceAll("<", " ");
        text = text.replaceAll(">", " ");
        text = text.replaceAll("\\(", " ");
        text = text.replaceAll("\\)", " ");
        text = text.replaceAll("=", " ");
        text = text.replaceAll("\\.", " ");
        text = text.replaceAll(";", " ");
        words = text.split(" ");
      } catch (Exception e) {
        e.printStackTrace();
      }
      int finalEndOffset = endOffset;
      String[] finalWords = words;
      // Reference probing and class lookup are handed to
      // `AixApplication.runReadActionOnPooledThread`, away from the calling thread.
      AixApplication.runReadActionOnPooledThread(
          () -> addImports(startOffset, editor, psiFile, finalEndOffset, finalWords));
    }
  }

  /**
   * Collects import actions for class references found within the offsets and schedules them for
   * execution. With words, only the offsets inside each qualifying word are probed. Without words,
   * every offset from `startOffset` up to `endOffset` is probed.
   */
  private static void addImports(
      int startOffset,
      EditorImpl editor,
      PsiFile psiFile,
      int endOffset,
      String[] finalWords) {
    HashSet<? extends PsiClass> psiClasses = null;
    List<AddImportAction> addImportActions = new ArrayList<>();
    if (finalWords.length > 0) {
      StringBuilder stringBuilder = new StringBuilder();
      for (String finalWord : finalWords) {
        // The word and its separator are appended before the filter below, so skipped words still
        // advance the offset of later words.
        stringBuilder.append(finalWord).append(' ');
        // Words that `CommonUtil.isMatch` accepts for the pattern "[a-z]" are not probed.
        if (CommonUtil.isMatch("[a-z]", finalWord)) {
          continue;
        }
        // Walks the document offsets covered by this word: stringBuilder holds all words so far,
        // each followed by one space standing for its removed separator, so the word ends just
        // before the trailing space.
        for (int i = startOffset + stringBuilder.length() - 1 - finalWord.length();
            i < startOffset + stringBuilder.length() - 1;
            i++) {
          // Each offset inside the same identifier can yield the same reference, so several
          // actions may be created for one word. The removal below keeps only the latest of them.
          PsiReference referenceAt = psiFile.findReferenceAt(i);

          if (referenceAt instanceof PsiJavaCodeReferenceElement) {
            ImportClassFix fix =
                new ImportClassFix((PsiJavaCodeReferenceElement) referenceAt);

            // Copying into a HashSet drops duplicate candidate classes before they are turned into
            // an array.
            psiClasses = new HashSet<>(((ImportClassFix) IntentionActionDelegate.unwrap(fix)).getClassesToImport());
            if (!psiClasses.isEmpty()) {
              PsiClass[] psiClasses1 = new ArrayList<>(psiClasses).toArray(new PsiClass[]{});
              if (!addImportActions.isEmpty()) {
                // 与已有导入的目标类相同时，只保留最新的
                ReflexFactory.getInstance().getDeclaredField(AddImportAction.class, "myTargetClasses").ifPresent(field -> addImportActions.removeIf(action -> {
                  try {
                    PsiClass[] myTargetClasses = (PsiClass[]) field
                        .get(action);
                    return Arrays.asList(myTargetClasses).equals(Arrays.asList(psiClasses1));
                  } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return false;
                  }
                }));
              }

              // Every reference with at least one candidate class gets an action, even when
              // several classes share its name. The choice among those classes is left to
              // `AddImportAction`.
              addImportActions.add(
                  createAddImportAction(
                      psiClasses1,
                      editor.getProject(),
                      editor,
                      (PsiJavaCodeReferenceElement) referenceAt));

            }
          }
        }
      }

    } else {

      // Each offset in the range is probed directly, with the same removal of earlier actions that
      // target the same classes.
      for (int i = startOffset; i < endOffset; i++) {
        PsiReference referenceAt = psiFile.findReferenceAt(i);

        if (referenceAt instanceof PsiJavaCodeReferenceElement) {
          ImportClassFix fix =
              new ImportClassFix((PsiJavaCodeReferenceElement) referenceAt);

          psiClasses = new HashSet<>(((ImportClassFix) IntentionActionDelegate.unwrap(fix)).getClassesToImport());
          if (!psiClasses.isEmpty()) {
            PsiClass[] psiClasses1 = new ArrayList<>(psiClasses).toArray(new PsiClass[]{});
            if (!addImportActions.isEmpty()) {
              ReflexFactory.getInstance().getDeclaredField(AddImportAction.class, "myTargetClasses").ifPresent(field -> addImportActions.removeIf(action -> {
                try {
                  PsiClass[] myTargetClasses = (PsiClass[]) field
                      .get(action);
                  return Arrays.asList(myTargetClasses).equals(Arrays.asList(psiClasses1));
                } catch (IllegalAccessException e) {
                  e.printStackTrace();
                  return false;
                }
              }));

            }

            addImportActions.add(
                createAddImportAction(
                    psiClasses1,
                    editor.getProject(),
                    editor,
                    (PsiJavaCodeReferenceElement) referenceAt));

          }
        }
      }
    }
    // Actions run later on the event-dispatch thread, in the order they were collected.
    ApplicationManager.getApplication()
        .invokeLater(
            () -> {
              for (AddImportAction addImportAction : addImportActions) {
                addImportAction.execute();
              }
            });
  }

  /**
   * Wraps the platform `AddImportAction` so that binding the chosen class calls `bindToElement` on
   * the reference directly.
   */
  protected static AddImportAction createAddImportAction(
      @NotNull PsiClass[] classes,
      @NotNull Project project,
      @NotNull Editor editor,
      PsiJavaCodeReferenceElement ref) {
    return new AddImportAction(project, ref, editor, classes) {
      protected void bindReference(@NotNull PsiReference ref, @NotNull PsiClass targetClass) {
        ref.bindToElement(targetClass);
      }
    };
  }

  /**
   * 根据 PsiClassReferenceType 查询包名
   *
   * @param psiClassReferenceType psi class reference type
   * @return {@link String }
   */
  public static String findPackageName(PsiClassReferenceType psiClassReferenceType) {
    try {
      psiClassReferenceType.getCanonicalText();
      PsiJavaCodeReferenceElement reference = psiClassReferenceType.getReference();

      if (!(reference instanceof PsiAnnotatedJavaCodeReferenceElement)) {
        return null;
      }
      PsiAnnotatedJavaCodeReferenceElement ref = (PsiAnnotatedJavaCodeReferenceElement) reference;

      // For a reference from compiled code, the package is read from the text: generics are
      // stripped, then the last dotted segment is dropped. For example, "java.util.Map<K,V>"
      // becomes "java.util.Map" and then "java.util". A name without dots gives null.
      if (ref instanceof ClsJavaCodeReferenceElementImpl) {
        ClsJavaCodeReferenceElementImpl clsJavaCodeReferenceElement = (ClsJavaCodeReferenceElementImpl) ref;
        String canonicalText1 = clsJavaCodeReferenceElement.getCanonicalText();
        if (!canonicalText1.contains(".")) {
          return null;
        }
        if (canonicalText1.contains("<")) {
          canonicalText1 = canonicalText1.substring(0, canonicalText1.indexOf("<"));
        }
        canonicalText1 = canonicalText1.substring(0, canonicalText1.lastIndexOf("."));
        return canonicalText1;
      }

      PsiFile containingFile = ref.getContainingFile();
      JavaResolveResult[] results =
          PsiImplUtil.multiResolveImpl(
              containingFile.getProject(),
              containingFile,
              ref,
              false,
              OurGenericsResolver.INSTANCE);
      // An ambiguous result with several candidates is treated the same as no result.
      PsiElement target = results.length == 1 ? results[0].getElement() : null;
      if (!(target instanceof PsiClass)) return null;

      // A containing file that is not a `PsiJavaFile` throws here, and the catch below turns that
      // into null.
      return ((PsiJavaFile) target.getContainingFile()).getPackageName();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * A resolver passed to `PsiImplUtil.multiResolveImpl` that reuses the reference's own non-public
   * `resolve(Kind, PsiFile)` and adds fallbacks for incomplete code and plain class names.
   * Reflection failures are rethrown as RuntimeException.
   */
  private static final class OurGenericsResolver
      implements ResolveCache.PolyVariantContextResolver<PsiJavaReference> {
    private static final OurGenericsResolver INSTANCE = new OurGenericsResolver();

    @Override
    public ResolveResult[] resolve(
        @NotNull PsiJavaReference ref,
        @NotNull PsiFile containingFile,
        boolean incompleteCode) {
      PsiJavaCodeReferenceElementImpl referenceElement =
          (PsiJavaCodeReferenceElementImpl) ref;
      PsiJavaCodeReferenceElementImpl.Kind kind =
          referenceElement.getKindEnum(containingFile);
      Method resolve = null;
      JavaResolveResult[] result;
      try {
        // 通过反射调用非公开的 resolve(Kind, PsiFile)
        resolve = referenceElement.getClass().getDeclaredMethod("resolve", PsiJavaCodeReferenceElementImpl.Kind.class, PsiFile.class);
        resolve.setAccessible(true);
        result = (JavaResolveResult[]) resolve.invoke(referenceElement, kind, containingFile);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }

      // `findPackageName` passes false for `incompleteCode`, so this variable-resolution fallback
      // is not taken on that path.
      if (incompleteCode
          && result.length == 0
          && kind != PsiJavaCodeReferenceElementImpl.Kind.CLASS_FQ_NAME_KIND
          && kind != PsiJavaCodeReferenceElementImpl.Kind.CLASS_FQ_OR_PACKAGE_NAME_KIND) {
        VariableResolverProcessor processor =
            new VariableResolverProcessor(referenceElement, containingFile);
        PsiScopesUtil.resolveAndWalk(processor, referenceElement, null, true);
        result = processor.getResult();
        // A class name that still resolves to nothing is tried again as a package name, reusing
        // the reflected method.
        if (result.length == 0 && kind == PsiJavaCodeReferenceElementImpl.Kind.CLASS_NAME_KIND) {
          try {
            result = (JavaResolveResult[]) resolve.invoke(referenceElement, PsiJavaCodeReferenceElementImpl.Kind.PACKAGE_NAME_KIND, containingFile);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }
      }

      // A class kind with no result is tried once more through `tryClassResult` with the
      // reference's class-name text.
      if (result.length == 0
          && (kind == PsiJavaCodeReferenceElementImpl.Kind.CLASS_OR_PACKAGE_NAME_KIND
          || kind == PsiJavaCodeReferenceElementImpl.Kind.CLASS_NAME_KIND)) {
        String qualifiedName = referenceElement.getClassNameText();
        result = PsiJavaCodeReferenceElementImpl.tryClassResult(qualifiedName, referenceElement);
      }

      // The substitution of each result is adjusted for the reference before the results are
      // returned.
      JavaResolveUtil.substituteResults(referenceElement, result);
      return result;
    }
  }

  /**
   * A null value means the lookup has not succeeded yet, so every call retries it until it does.
   */
  static Method JavaFullClassNameIndexGetMethod;
  /**
   * Stays true while the cached method takes a `CharSequence` name. It becomes false when the
   * `Integer` overload is used instead.
   */
  public static boolean JavaFullClassNameIndexGetMethodFlag = true;

  /**
   * Returns the cached `JavaFullClassNameIndex.get` method, trying the `CharSequence` overload
   * first and then the `Integer` one. If both are missing, the second `NoSuchMethodException`
   * propagates, the flag stays false and nothing is cached.
   */
  public static Method JavaFullClassNameIndexGet() throws NoSuchMethodException {
    if (JavaFullClassNameIndexGetMethod != null) {
      return JavaFullClassNameIndexGetMethod;
    }
    try {
      JavaFullClassNameIndexGetMethod = JavaFullClassNameIndex.class.getDeclaredMethod("get", CharSequence.class, Project.class, GlobalSearchScope.class);
    } catch (NoSuchMethodException e) {
      JavaFullClassNameIndexGetMethodFlag = false;
      JavaFullClassNameIndexGetMethod = JavaFullClassNameIndex.class.getDeclaredMethod("get", Integer.class, Project.class, GlobalSearchScope.class);
    }
    return JavaFullClassNameIndexGetMethod;
  }

  static Method JavaShortClassNameIndexGetMethod;
  /**
   * Stays true while the cached method takes a `String` name. It becomes false when the `Integer`
   * overload is used instead.
   */
  public static boolean JavaShortClassNameIndexGetMethodFlag = true;

  /**
   * Same lookup as `JavaFullClassNameIndexGet`, but for `JavaShortClassNameIndex` with a `String`
   * key first and `Integer` as the fallback.
   */
  public static Method JavaShortClassNameIndexGet() throws NoSuchMethodException {
    if (JavaShortClassNameIndexGetMethod != null) {
      return JavaShortClassNameIndexGetMethod;
    }
    try {
      JavaShortClassNameIndexGetMethod = JavaShortClassNameIndex.class.getDeclaredMethod("get", String.class, Project.class, GlobalSearchScope.class);
    } catch (NoSuchMethodException e) {
      JavaShortClassNameIndexGetMethodFlag = false;
      JavaShortClassNameIndexGetMethod = JavaShortClassNameIndex.class.getDeclaredMethod("get", Integer.class, Project.class, GlobalSearchScope.class);
    }
    return JavaShortClassNameIndexGetMethod;
  }
}
