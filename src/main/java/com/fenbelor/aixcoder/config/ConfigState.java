/*
 * Persists the AiXCoderConfig bean in AiXCoderConfig_local.xml through PersistentStateComponent:
 * the platform calls getState to save it and loadState to replace the held object. getInstance
 * returns the object held at call time. A reference taken before loadState still points to the old
 * bean.
 */
package com.fenbelor.aixcoder.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
        name = "ConfigState",
        storages = {@Storage("AiXCoderConfig" +
                "_local.xml")}
)
public class ConfigState implements PersistentStateComponent<AiXCoderConfig> {

    private AiXCoderConfig config = new AiXCoderConfig();

    public static AiXCoderConfig getInstance() {
        return ServiceManager.getService(ConfigState.class).config;
    }

    @Nullable
    @Override
    public AiXCoderConfig getState() {
        return config;
    }

    @Override
    public void loadState(@NotNull AiXCoderConfig state) {
        config = state;
    }


}
