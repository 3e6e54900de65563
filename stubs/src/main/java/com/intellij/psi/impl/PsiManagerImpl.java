// Stand-in for the IntelliJ Platform API: one PsiFile per file path, language by extension; tells listeners when a file's document changes.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiTreeChangeListener;
import com.intellij.psi.impl.file.PsiDirectoryImpl;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.PsiJavaFileImpl;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PsiManagerImpl extends PsiManager implements Disposable {
    private final Project project;
    private final Map<String, PsiFile> files = new ConcurrentHashMap<>();
    private final List<PsiTreeChangeListener> listeners = new CopyOnWriteArrayList<>();

    public PsiManagerImpl(Project project) {
        this.project = project;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public PsiFile findFile(VirtualFile file) {
        if (file == null || file.isDirectory() || !file.exists()) {
            return null;
        }
        return files.computeIfAbsent(file.getPath(), path -> {
            Language language = languageOf(file.getName());
            return "JAVA".equals(language.getID())
                    ? new PsiJavaFileImpl(this, file, language, file.getName(), null)
                    : new PsiFileImpl(this, file, language, file.getName(), null);
        });
    }

    @Override
    public PsiDirectory findDirectory(VirtualFile file) {
        return file != null && file.isDirectory() ? new PsiDirectoryImpl(this, file) : null;
    }

    @Override
    public void addPsiTreeChangeListener(PsiTreeChangeListener listener) {
        listeners.add(listener);
    }

    public void fireChildrenChanged(PsiFile file) {
        for (PsiTreeChangeListener listener : listeners) {
            listener.childrenChanged(file);
        }
    }

    @Override
    public void dispose() {
        listeners.clear();
        files.clear();
    }

    public static Language languageOf(String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        String id;
        switch (ext) {
            case "java": id = "JAVA"; break;
            case "py": case "pyw": case "ipynb": id = "Python"; break;
            case "js": case "jsx": case "mjs": case "cjs": case "vue": id = "JavaScript"; break;
            case "ts": case "tsx": id = "TypeScript"; break;
            case "go": id = "go"; break;
            case "c": case "cc": case "cpp": case "cxx": case "h": case "hpp": case "m": case "mm": id = "ObjectiveC"; break;
            case "php": id = "PHP"; break;
            case "kt": case "kts": id = "kotlin"; break;
            case "cs": id = "C#"; break;
            case "html": case "htm": id = "HTML"; break;
            default: id = "TEXT";
        }
        return Language.findLanguageByID(id);
    }
}
