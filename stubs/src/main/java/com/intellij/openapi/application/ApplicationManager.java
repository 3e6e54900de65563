// Stand-in for the IntelliJ Platform API: access to the single application.
package com.intellij.openapi.application;

import com.intellij.openapi.application.impl.ApplicationImpl;

public class ApplicationManager {
    private static volatile Application application;

    public static Application getApplication() {
        if (application == null) {
            synchronized (ApplicationManager.class) {
                if (application == null) {
                    // Created on first call in this stub; the platform sets the application at
                    // startup.
                    application = new ApplicationImpl();
                }
            }
        }
        return application;
    }
}
