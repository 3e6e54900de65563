// Stand-in for the IntelliJ Platform API: the files opened in a project, one main editor each (made through EditorFactory).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one text editor per file path, made on first open and reused after; openFile here returns
 * the Editor itself, while the platform's openFile returns the file's FileEditors.
 */
public class FileEditorManager {
    private static final Map<Project, FileEditorManager> INSTANCES = new HashMap<>();

    private final Project myProject;
    private final Map<String, TextFileEditor> myEditors = new LinkedHashMap<>();
    private TextFileEditor mySelected;

    protected FileEditorManager(Project project) {
        myProject = project;
    }

    /**
     * A static per-project map, unlike the platform, where the manager is a project service.
     */
    public static synchronized FileEditorManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, FileEditorManager::new);
    }

    /** Opens (or selects) the file's main editor, focused if asked, and returns its Editor, or null for a file without a Document. */
    public synchronized Editor openFile(VirtualFile file, boolean focusEditor) {
        TextFileEditor fileEditor = myEditors.get(file.getPath());
        if (fileEditor == null) {
            Document document = FileDocumentManager.getInstance().getDocument(file);
            if (document == null) {
                return null;
            }
            fileEditor = new TextFileEditor(file, EditorFactory.getInstance().createEditor(document, myProject, file, EditorKind.MAIN_EDITOR));
            myEditors.put(file.getPath(), fileEditor);
        }
        mySelected = fileEditor;
        if (focusEditor) {
            fileEditor.editor.getContentComponent().requestFocusInWindow();
        }
        return fileEditor.editor;
    }

    public List<FileEditor> openEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        Editor editor = openFile(descriptor.getFile(), false);
        if (editor == null) {
            return Collections.emptyList();
        }
        if (descriptor.getOffset() >= 0) {
            editor.getCaretModel().moveToOffset(descriptor.getOffset());
        }
        if (focusEditor) {
            editor.getContentComponent().requestFocusInWindow();
        }
        return Collections.singletonList(mySelected);
    }

    public synchronized Editor getSelectedTextEditor() {
        return mySelected == null ? null : mySelected.editor;
    }

    private static final class TextFileEditor extends UserDataHolderBase implements FileEditor {
        final VirtualFile file;
        final Editor editor;

        TextFileEditor(VirtualFile file, Editor editor) {
            this.file = file;
            this.editor = editor;
        }

        @Override
        public void dispose() {
            EditorFactory.getInstance().releaseEditor(editor);
        }
    }
}
