// Stand-in for the IntelliJ Platform API: one PsiFile per file path, language by extension; tells listeners when a file's document changes.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.local.LocalFileSystem;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiTreeChangeListener;
import com.intellij.psi.impl.file.PsiDirectoryImpl;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.PsiJavaFileImpl;
import java.util.ArrayList;
import java.util.HashMap;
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

    private volatile List<PsiClass> classes;
    private Map<VirtualFile, Long> folderStamps = Map.of();

    /**
     * The classes (nested ones too) of the .java files under the project's folder, hidden folders left out: what the
     * class indexes hold; read again after a file's text or a folder's listing changed.
     */
    public synchronized List<PsiClass> projectClasses() {
        List<PsiClass> current = classes;
        if (current == null || folderStamps.entrySet().stream().anyMatch(e -> e.getKey().getTimeStamp() != e.getValue())) {
            current = new ArrayList<>();
            Map<VirtualFile, Long> stamps = new HashMap<>();
            VirtualFile root = project.getBasePath() == null ? null : LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
            if (root != null) {
                collect(root, current, stamps);
            }
            classes = current;
            folderStamps = stamps;
        }
        return current;
    }

    private void collect(VirtualFile dir, List<PsiClass> classes, Map<VirtualFile, Long> stamps) {
        stamps.put(dir, dir.getTimeStamp());
        for (VirtualFile child : dir.getChildren()) {
            if (child.isDirectory() && !child.getName().startsWith(".")) {
                collect(child, classes, stamps);
            } else if (child.getName().endsWith(".java") && findFile(child) instanceof PsiJavaFileImpl javaFile) {
                classes.addAll(javaFile.getAllClasses());
            }
        }
    }

    /**
     * Each call makes a new PsiDirectoryImpl, where IntelliJ hands back a cached one, so compare
     * the results with equals, which goes by path, and not with ==.
     */
    @Override
    public PsiDirectory findDirectory(VirtualFile file) {
        return file != null && file.isDirectory() ? new PsiDirectoryImpl(this, file) : null;
    }

    @Override
    public void addPsiTreeChangeListener(PsiTreeChangeListener listener) {
        listeners.add(listener);
    }

    public void fireChildrenChanged(PsiFile file) {
        classes = null;
        for (PsiTreeChangeListener listener : listeners) {
            listener.childrenChanged(file);
        }
    }

    @Override
    public void dispose() {
        listeners.clear();
        files.clear();
    }

    /**
     * A fixed table of extensions, matched without regard to case, where IntelliJ asks its
     * registered file types; an extension missing from the table falls to the TEXT id.
     */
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
