/*
 * Starts the plugin's recurring enterprise jobs when a project opens: an immediate update check, a
 * repeating update check, a login check and a periodic reload of the supported model info from the
 * remote config. The immediate check is guarded per activity instance by hasRun. The three
 * repeating jobs are guarded by the static REPEATED_SCHEDULED, so opening more projects does not
 * stack duplicate schedules. Every update check goes through queueUpdateCheck, which honours the
 * user's checkForUpdate setting.
 */
package com.fenbelor.aixcoder.module.update.plugin.enterprise;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.util.ApplicationUtil;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * On opening the project in enterprise mode, check for a new version of aiXcoder once, then
 * every 30 minutes check again if the current hour is 13. Also schedules the recurring login
 * check and the reading of the supported model info.
 */
public class AiXcoderUpdateStartupActivity implements StartupActivity.Background {
  private static final Logger LOG = Logger.getInstance(AiXcoderUpdateStartupActivity.class);
  /**
   * Per-instance flag: the immediate check runs at most once for this activity object, however
   * many projects trigger it.
   */
  private final AtomicBoolean hasRun = new AtomicBoolean(false);
  /**
   * Makes the repeated checks be scheduled at most once per application.
   */
  private static final AtomicBoolean REPEATED_SCHEDULED = new AtomicBoolean(false);

  @Override
  public void runActivity(@NotNull Project project) {
    if (AixAppServiceConfig.getInstance().isEnterprise()) {
      scheduleImmediateUpdateCheck(project);
      // compareAndSet lets only one caller flip the flag, so projects opening at the same time
      // still schedule the repeating jobs once.
      if (REPEATED_SCHEDULED.compareAndSet(false, true)) {
        scheduleRepeatedUpdateCheck();
        scheduleRepeatedLoginCheck();
        scheduleRepeatedReadSupportModelInfo();
      }
    }
  }

  private void scheduleRepeatedReadSupportModelInfo() {
    LOG.info("从路由中读取支持的模型信息");
    // The first reload runs 3 seconds after scheduling, and with a fixed delay each later run
    // waits for the previous one to finish.
    AppExecutorUtil.getAppScheduledExecutorService()
            .scheduleWithFixedDelay(
                    () -> AixConfig.getInstance().updateConfigByRemote(),
                    3,
                    43200000,
                    TimeUnit.SECONDS);
  }

  private void scheduleRepeatedLoginCheck() {
    LOG.info("企业登录状态查询");
    // Scheduled only when isNewEnterpriseHome() is false and the local service is enabled;
    // otherwise no login check runs for the rest of the session, because REPEATED_SCHEDULED is
    // already set.
    if (!CommonUtil.isNewEnterpriseHome() && CommonUtil.isLocalServiceEnabled()) {
      AppExecutorUtil.getAppScheduledExecutorService()
              .scheduleWithFixedDelay(
                      () -> AixAppServiceConfig.getInstance().predictAuth(), 5, 15, TimeUnit.SECONDS);
    }
  }

  private void scheduleImmediateUpdateCheck(@NotNull Project project) {
    if (hasRun.compareAndSet(false, true)) {
      // Unit-test runs skip the check, but hasRun has already been set, so a later call on this
      // instance will not retry.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        return;
      }

      queueUpdateCheck(project);
    }
  }

  private void scheduleRepeatedUpdateCheck() {
    AppExecutorUtil.getAppScheduledExecutorService()
            .scheduleWithFixedDelay(
                    () -> {
                      LOG.info("插件检查更新");
                      // HOUR_OF_DAY uses the default time zone; because runs are at least 30
                      // minutes apart, at most two of them fall within the 13 o'clock hour, so the
                      // check is queued at most twice a day.
                      if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 13) {
                        Project project = ApplicationUtil.findCurrentProject();
                        if (project != null) {
                          queueUpdateCheck(project);
                        }
                      }
                    },
                    30,
                    30,
                    TimeUnit.MINUTES);
  }

  private void queueUpdateCheck(@NotNull Project project) {
    // checkForUpdate is read on every call, so turning it off stops later scheduled checks without
    // cancelling the schedule itself.
    if (!ConfigState.getInstance().checkForUpdate) {
      LOG.debug("Update check is disabled");
      return;
    }

    new AiXcoderPluginUpdater.CheckUpdatesTask(project).queue();
  }
}
