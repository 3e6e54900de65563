// Stand-in for the IntelliJ Platform API: actions and their keyboard shortcuts by action id.
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();
    private final Map<String, AnAction> actions = new ConcurrentHashMap<>();
    private final Map<String, KeyboardShortcut> shortcuts = new ConcurrentHashMap<>();

    protected ActionManager() {
    }

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    public void registerAction(String actionId, AnAction action) {
        actions.put(actionId, action);
    }

    public AnAction getAction(String actionId) {
        return actions.get(actionId);
    }

    /**
     * Always null here, since nothing fills the map; IntelliJ reads the keymap.
     */
    public KeyboardShortcut getKeyboardShortcut(String actionId) {
        return shortcuts.get(actionId);
    }
}
