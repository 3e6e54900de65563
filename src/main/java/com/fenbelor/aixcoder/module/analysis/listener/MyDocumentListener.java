/*
 * Works out, from the caret offset in a Java PSI file, which class and method enclose the caret,
 * and wraps them as ClassEntity and MethodEntity objects. Each static lookup runs
 * PsiTreeUtil.getParentOfType on the element at the caret. An anonymous class is first built as
 * its own entity and then searched for inside the entity of its enclosing class. If that search
 * returns null, the standalone entity is used.
 */
package com.fenbelor.aixcoder.module.analysis.listener;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.module.analysis.ClassEntity;
import com.fenbelor.aixcoder.module.analysis.MethodEntity;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MyDocumentListener implements DocumentListener {

	/**
	 * logger
	 */
	private static final Logger logger = Logger.getInstance(MyDocumentListener.class);
	private final Key<Integer> lineNumberKey = new Key<>("lineNumberKey");

	public static JSONObject findMethodEntity(PsiJavaFile psiJavaFile, CurrentEditorImpl currentEditor) {
		PsiClass currentPsiClass;
		PsiMethod currentPsiMethod;
		// If the caret is not inside any class, the result is an empty JSONObject with no keys,
		// not null.
		currentPsiClass = PsiTreeUtil.getParentOfType(psiJavaFile.findElementAt(currentEditor.getCaretOffset()), PsiClass.class);
		if (currentPsiClass == null) {
			return new JSONObject();
		}
		// The method search is not limited to the body, so a caret on a method's signature still
		// yields a MethodEntity. findMethodEntityNew below does limit it to the body.
		currentPsiMethod = PsiTreeUtil.getParentOfType(psiJavaFile.findElementAt(currentEditor.getCaretOffset()), PsiMethod.class);
		ClassEntity classEntity = null;
		if (currentPsiClass instanceof PsiAnonymousClass) {
			classEntity = new ClassEntity((PsiAnonymousClass) currentPsiClass, new HashMap<>(), new AtomicInteger(1));
			// getParentOfType is strict by default, so this climbs past the anonymous class to the
			// next enclosing class, which may itself be anonymous.
			currentPsiClass = PsiTreeUtil.getParentOfType(currentPsiClass, PsiClass.class);
			ClassEntity resClass = new ClassEntity(currentPsiClass, new HashMap<>()).findClass(classEntity);
			if (resClass != null) {
				classEntity = resClass;
			}
		} else {
			classEntity = new ClassEntity(currentPsiClass, "", new HashMap<>(), false);
		}
		if (currentPsiMethod == null) {
			// Outside any method, only the "ClassEntity" key is set. Inside a method, both
			// "ClassEntity" and "MethodEntity" are set.
			return new JSONObject().fluentPut("ClassEntity", classEntity);
		}
		MethodEntity methodEntity = new MethodEntity(currentPsiMethod, new AtomicInteger(1));
		return new JSONObject().fluentPut("ClassEntity", classEntity).fluentPut("MethodEntity", methodEntity);
	}

	/**
	 * 获取MethodEntity
	 *
	 * @param psiJavaFile
	 * @param currentEditor
	 */
	public static MethodEntity findMethodEntityNew(PsiJavaFile psiJavaFile, CurrentEditorImpl currentEditor) {
		PsiMethod currentPsiMethod = PsiTreeUtil.getParentOfType(psiJavaFile.findElementAt(currentEditor.getCaretOffset()), PsiMethod.class);
		PsiCodeBlock body = null;
		if (currentPsiMethod != null) {
			body = currentPsiMethod.getBody();
			if (body == null) {
				return null;
			}
			TextRange textRange = body.getTextRange();
			if (textRange == null) {
				return null;
			}
			// TextRange.contains(offset) is start <= offset < end. For a body spanning [100,150),
			// a caret at 150, just after the closing brace, gives null.
			if (textRange.contains(currentEditor.getCaretOffset())) {
				return new MethodEntity(currentPsiMethod, new AtomicInteger(1));
			}
		}
		return null;
	}

	/**
	 * 获取ClassEntity
	 *
	 * @param psiJavaFile
	 * @param currentEditor
	 */
	public static ClassEntity findClassEntity(PsiJavaFile psiJavaFile, CurrentEditorImpl currentEditor) {
		PsiClass currentPsiClass;
		// Resolves the class the same way as findMethodEntity, but returns null instead of an
		// empty JSON object when no class encloses the caret.
		currentPsiClass = PsiTreeUtil.getParentOfType(psiJavaFile.findElementAt(currentEditor.getCaretOffset()), PsiClass.class);
		if (currentPsiClass == null) {
			return null;
		}
		ClassEntity classEntity = null;
		if (currentPsiClass instanceof PsiAnonymousClass) {
			classEntity = new ClassEntity((PsiAnonymousClass) currentPsiClass, new HashMap<>(), new AtomicInteger(1));
			currentPsiClass = PsiTreeUtil.getParentOfType(currentPsiClass, PsiClass.class);
			ClassEntity resClass = new ClassEntity(currentPsiClass, new HashMap<>()).findClass(classEntity);
			if (resClass != null) {
				classEntity = resClass;
			}
		} else {
			classEntity = new ClassEntity(currentPsiClass, "", new HashMap<>(), false);
		}
		return classEntity;
	}


}
