/*
 * Prepares the local config file at startup. If the file is missing from the platform-specific
 * aiXcoder folder, it copies a default bundled on the classpath into that folder. Otherwise it
 * loads the config through AixAppServiceConfig, sets hideTrayIcon to true when that key is absent,
 * and saves it again. An empty loaded config is left as it is.
 */
package com.fenbelor.aixcoder.module.impl;

import com.alibaba.fastjson.JSONObject;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class DefHideTrayIconModule implements com.fenbelor.aixcoder.module.Module {
    
    @Override
    public void init() {
        FileProperties fileProperties = new FileProperties();
        
        Path renderFileNewPath = fileProperties.getRenderFileNewPath("localconfig2.json");
        // Only one branch runs per start, so a freshly copied default is not checked for
        // hideTrayIcon until the next start.
        if(Files.notExists(renderFileNewPath)){
            
            try (InputStream resourceAsStream = AixApplication.class.getResourceAsStream("/def/localconfig2.json")){
                // If the bundled resource is missing, nothing is written and nothing is reported.
                if(resourceAsStream != null){
                    // Files.copy needs the parent folder to exist. Without REPLACE_EXISTING it
                    // throws FileAlreadyExistsException, an IOException, if the file has appeared
                    // in the meantime.
                    Files.createDirectories(renderFileNewPath.getParent());
                    Files.copy(resourceAsStream, renderFileNewPath);
                }
            }catch (IOException e){
                ConsoleWindow.error(e);
            }
        }
        else{
            JSONObject localConfig = AixAppServiceConfig.getInstance().getLocalConfig();
            if(!localConfig.isEmpty()){
                if(!localConfig.containsKey("hideTrayIcon")){
                    localConfig.put("hideTrayIcon",Boolean.TRUE);
                }
                // The config is saved even when the key was already present.
                AixAppServiceConfig.getInstance().saveLocalConfig(localConfig);

            }
            
        }
        
    }
}
