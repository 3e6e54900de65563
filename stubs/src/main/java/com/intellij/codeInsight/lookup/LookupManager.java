// Stand-in for the IntelliJ Platform API: the active lookup of a project (at most one).
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.PlainPrefixMatcher;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

public class LookupManager {
    /**
     * Entries are never removed here, while the platform holds one instance per project as a
     * project service.
     */
    private static final Map<Project, LookupManager> INSTANCES = new HashMap<>();

    private final Project myProject;
    private volatile LookupImpl myActiveLookup;

    protected LookupManager(Project project) {
        myProject = project;
    }

    public static synchronized LookupManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, LookupManager::new);
    }

    public static LookupEx getActiveLookup(Editor editor) {
        if (editor == null) {
            return null;
        }
        LookupImpl lookup = getInstance(editor.getProject()).myActiveLookup;
        return lookup != null && lookup.getEditor() == editor ? lookup : null;
    }

    public LookupEx getActiveLookup() {
        return myActiveLookup;
    }

    /** A new lookup, made active at once (it shows when showLookup is called); the previous one is cancelled. */
    public LookupImpl createLookup(Editor editor, LookupArranger arranger) {
        hideActiveLookup();
        LookupImpl lookup = new LookupImpl(myProject, editor, arranger);
        myActiveLookup = lookup;
        return lookup;
    }

    /** Shows the items as a lookup; prefix is the text before the caret they are matched against. */
    public LookupEx showLookup(Editor editor, LookupElement[] items, String prefix) {
        LookupImpl lookup = createLookup(editor, new LookupArranger.DefaultArranger());
        for (LookupElement item : items) {
            lookup.addItem(item, new PlainPrefixMatcher(prefix));
        }
        return lookup.showLookup() ? lookup : null;
    }

    public void hideActiveLookup() {
        LookupImpl lookup = myActiveLookup;
        if (lookup != null) {
            lookup.hide();
        }
    }

    /** Called by a lookup when it closes. */
    public void lookupClosed(LookupImpl lookup) {
        if (myActiveLookup == lookup) {
            myActiveLookup = null;
        }
    }
}
