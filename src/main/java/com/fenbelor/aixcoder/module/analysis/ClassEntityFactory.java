/*
 * Hands out ClassEntity objects from one shared instance that keeps two separate caches.
 * getClassEntity uses the per-class cache: the entity is stored in the PsiClass user data together
 * with the class text stripped of whitespace, and is rebuilt when that text changes.
 * getClassEntityAll instead caches by the containing file's URL in a concurrent map, and rebuilds
 * when the file's timestamp differs from the one recorded.
 */
package com.fenbelor.aixcoder.module.analysis;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.SharedImplUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类信息生成器
 */
public class ClassEntityFactory {

    final static ClassEntityFactory kit = new ClassEntityFactory();

    Map<String, ClassEntity> classEntityMap = new ConcurrentHashMap<>();
    static final Key<ClassEntity> CLASS_ENTITY_KEY = new Key<>("AIX_CLASS_ENTITY_KEY");


    public static ClassEntityFactory getInstance() {
        return kit;
    }

    /**
     * 结果缓存在 PsiClass 的 UserData 中，去掉空白后的类文本变化时重新分析
     */
    public ClassEntity getClassEntityNew(PsiClass psiClass) {
        // Only newlines, tabs and spaces are stripped, so edits that change just that spacing
        // reuse the cached entity.
        String formatText = psiClass.getText().replaceAll("\n","").replaceAll("\t","").replaceAll(" ","");
        ClassEntity classEntity = psiClass.getUserData(CLASS_ENTITY_KEY);
        if (classEntity!=null&&!classEntity.getTextAll().equals(formatText)){
            classEntity=null;
        }
        if (classEntity == null) {
            classEntity = new ClassEntity(psiClass, new HashMap<>());
            classEntity.setTextAll(formatText);
            psiClass.putUserData(CLASS_ENTITY_KEY,classEntity);
        }
        return classEntity;
    }
    public ClassEntity getClassEntityAll(PsiClass psiClass, boolean autoRetry) {
        PsiFile psiFile = SharedImplUtil.getContainingFile(psiClass.getNode());
        if (psiFile==null){
            return null;
        }
        final VirtualFile virtualFile = psiFile.getVirtualFile();
        String url = virtualFile.getUrl();
        ClassEntity classEntity = classEntityMap.get(url);
        if (classEntity != null) {
            classEntity = classEntityMap.get(url);
            // A changed timestamp removes the entry. With autoRetry, the method calls itself once
            // with false to rebuild it; otherwise the outdated entity is still returned for this
            // call.
            if (virtualFile.getTimeStamp() != classEntity.getLastTime()) {
                classEntityMap.remove(url);
                if (autoRetry)
                    return getClassEntityAll(psiClass, false);
            }
        } else {
            // If building fails, the stack trace is printed, nothing is cached and null is
            // returned.
            try {
                classEntity = new ClassEntity(psiClass, url, new HashMap<>(), false);
                classEntity.setUrl(url);
                classEntity.setLastTime(virtualFile.getTimeStamp());
                classEntityMap.put(url, classEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return classEntity;
    }

    public ClassEntity getClassEntity(PsiClass psiClass) {
        return getClassEntityNew(psiClass);
    }
}
