// Stand-in for the IntelliJ Platform API: the IDE's Logger kind (Logger.getInstance is reached through it).
package com.intellij.idea;

import com.intellij.openapi.diagnostic.Logger;

public abstract class IdeaLogger extends Logger {
    protected IdeaLogger(String category) {
        super(category);
    }
}
