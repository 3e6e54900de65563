/*
 * In enterprise mode, registers a plugin repository URL from the enterprise config in IntelliJ's
 * update settings when a project starts. The "repositorys" entry of the config is read under a key
 * chosen from the IDE's baseline build, and the URL is added to the stored plugin hosts only if it
 * is non-empty and not already listed.
 */
package com.fenbelor.aixcoder.module.update.plugin.enterprise;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.updateSettings.impl.UpdateSettings;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.util.AixJson;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * After the launching the project, add enterprise channel settings.
 */
public class AiXcoderEnterpriseChannelStartupActivity implements StartupActivity {
  private static final Logger LOG = Logger.getInstance(AiXcoderEnterpriseChannelStartupActivity.class);
  @Override
  public void runActivity(@NotNull Project project) {

    if(AixAppServiceConfig.getInstance().isEnterprise()) {
      String repositoryUrl = "";
      int baselineVersion = ApplicationInfo.getInstance().getBuild().getBaselineVersion();

      AixConfig service = AixConfig.getInstance();
      service.init();
      ObjectNode config = AixConfig.getConfig();


      // Branches run from newest to oldest and the first match wins: baseline 203 reads key "201",
      // 195 reads "191", 185 reads "181", and anything below 181 leaves repositoryUrl empty, so
      // the method returns at the check below.
      if (baselineVersion >= 201) {
        if (config.has("repositorys") ) {
          repositoryUrl = AixJson.stringOf(config, "repositorys", "201");
        }

      } else if (baselineVersion >= 191) {
        if (config.has("repositorys") ) {
          repositoryUrl = AixJson.stringOf(config, "repositorys", "191");
        }

      } else if (baselineVersion >= 181) {
        if (config.has("repositorys") ) {
          repositoryUrl = AixJson.stringOf(config, "repositorys", "181");
        }

      }

      List<String> hostListCopy = UpdateSettings.getInstance().getPluginHosts();
      // A missing url, or a host already present, is skipped, so nothing empty or repeated is stored.
      if (repositoryUrl == null || repositoryUrl.isEmpty() || hostListCopy.contains(repositoryUrl)) {
        return;
      }


      // The URL is appended to the stored host list, which comes from a different getter than the
      // list used for the duplicate check above.
      UpdateSettings.getInstance().getStoredPluginHosts().add(repositoryUrl);

    }

  }


}
