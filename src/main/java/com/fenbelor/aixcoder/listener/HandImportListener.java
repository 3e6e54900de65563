/*
 * Chains a series of automatic imports in one editor. When a document change inserts a whole
 * import statement, the listener finds that statement in the import list stored on the editor
 * under aixImportKey. It then schedules the add-import action of the next entry, and that import
 * fires this listener again, so the list runs one entry at a time until the last entry matches.
 */
package com.fenbelor.aixcoder.listener;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Key;
import com.fenbelor.aixcoder.module.psi.AixAutoImport;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HandImportListener implements DocumentListener {
    /**
     * Key under which this listener itself can be stored as editor user data.
     */
    static final Key<DocumentListener> HandImportListenerKey = new Key<>("HandImportListenerKey");
    public final static Key<List<AixAutoImport.AixImport>> aixImportKey = new Key<>("aixImportKey");
    Editor editor;
    public HandImportListener(Editor editor){
        this.editor=editor;
    }
    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
        String insertText = event.getNewFragment().toString();
        // Only a fragment that is a complete statement, such as "import java.util.List;", counts;
        // single typed characters never match.
        if(insertText.startsWith("import ")&&insertText.endsWith(";")){
            List<AixAutoImport.AixImport> aixImportList = editor.getUserData(aixImportKey);
            // Editors without a stored import list are ignored.
            if(null==aixImportList){
                return;
            }
            for (int i = 0; i < aixImportList.size(); i++) {
                // Matching is by substring, so the entry's PSI name only has to appear somewhere
                // in the inserted text.
                if(insertText.contains(aixImportList.get(i).getPsiNameText())){
                    // A match at index i triggers entry i+1; a match on the last entry ends the
                    // chain.
                    if(i+1!=aixImportList.size()) {
                        AixAutoImport.AixImport aixImport = aixImportList.get(i + 1);
                        // The next import runs later on the application's event queue, after this
                        // document event has finished.
                        ApplicationManager.getApplication().invokeLater(()->{
                            aixImport.getAddImportAction().execute();
                        });
                    }
                    // Stops at the first match, so one inserted import triggers at most one
                    // further import.
                    break;
                }
            }
        }
    }
}
