// Stand-in for the IntelliJ Platform API: called before the application's components are loaded.
package com.intellij.ide;

import com.intellij.openapi.application.Application;

public interface ApplicationLoadListener {
    void beforeApplicationLoaded(Application application, String configPath);
}
