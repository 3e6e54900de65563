/*
 * Checks for a newer release of this plugin in the background, installs it and tells the user.
 * CheckUpdatesTask.run asks findAvailableUpdates for every pending plugin update, using a checker
 * chosen by the IDE baseline build. It then picks the entry whose id matches AIXCODER_ID, installs
 * it and queues a notification for when the project is initialised. Any exception raised during
 * the check is logged as a warning and not rethrown, so a failed check does not reach the caller.
 */
package com.fenbelor.aixcoder.module.update.plugin.enterprise;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.fenbelor.aixcoder.AiXcoderNotifications;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.util.ApplicationUtil;

import java.util.Collection;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AiXcoderPluginUpdater {
  private static final Logger LOG = Logger.getInstance(AiXcoderPluginUpdater.class);

  /**
   * Resolved once, when the class loads, from ApplicationUtil.getPluginId(); findAiXcoderUpdate
   * compares each downloader's id against it.
   */
  public static final PluginId AIXCODER_ID = PluginId.getId(ApplicationUtil.getPluginId());

  /**
   * Check for new releases of aiXcoder and install the update if one is found.
   */
  public static final class CheckUpdatesTask extends Task.Backgroundable {
    private final boolean notifyNoUpdate;

    public CheckUpdatesTask(@NotNull Project project) {
      this(project, false);
    }

    public CheckUpdatesTask(@NotNull Project project, boolean notifyNoUpdate) {
      // The trailing true lets the user cancel the background task, and the title comes from the
      // localized resource bundle.
      super(
          project,
          ApplicationConfig.getInstance()
              .getGlobalization()
              .getString("plugin.checking.update.context"),
          true);
      this.notifyNoUpdate = notifyNoUpdate;
    }

    public void run(@NotNull ProgressIndicator indicator) {
      // A project that was disposed before the task runs is skipped, since the notification below
      // is bound to it.
      if (myProject.isDisposed()) {
        return;
      }
      try {
        Collection<PluginDownloader> pluginUpdates =
            AiXcoderPluginUpdater.findAvailableUpdates(indicator);
        PluginDownloader aixcoderPluginUpdate =
            AiXcoderPluginUpdater.findAiXcoderUpdate(pluginUpdates);
        boolean updateAvailable = (aixcoderPluginUpdate != null);
        if (updateAvailable) {
          aixcoderPluginUpdate.install();
          // The notification waits until the project is initialised, so a check queued while the
          // project is still opening does not show it too early.
          StartupManager.getInstance(this.myProject)
              .runWhenProjectIsInitialized(
                  () ->
                      AiXcoderPluginUpdater.notifyUpdateAvailable(
                          this.myProject, aixcoderPluginUpdate.getPluginVersion()));
        }

      } catch (Exception e) {
        LOG.warn("Failed to check for plugin updates", e);
      }
    }
  }

  /** Display a notification that the plugin update was installed */
  private static void notifyUpdateAvailable(
      @NotNull Project project, String aixcoderPluginVersion) {
    ResourceBundle globalization = ApplicationConfig.getInstance().getGlobalization();
    String content =
        String.format(
            globalization.getString("plugin.update.success.context"), aixcoderPluginVersion);

    Notification note =
        AiXcoderNotifications.createFullContentNotification(
            "aiXcoder", content, NotificationType.INFORMATION, true);
    // The button has an empty action; createSimpleExpiring expires the notification once the
    // button is clicked, so clicking it just dismisses the notice.
    note.addAction(
        NotificationAction.createSimpleExpiring(
            globalization.getString("startTipsbutton"),
            () -> {}));
    note.notify(project);
  }

  private static void installAiXcoderUpdate(@NotNull Project project) {
  }

  @Nullable
  private static PluginDownloader findAiXcoderUpdate(
      @NotNull Collection<PluginDownloader> availableUpdates) {
    // Returns the first downloader with a matching id, or null when this plugin has no pending
    // update, which run() treats as nothing to install.
    return availableUpdates.stream()
        .filter(p -> AIXCODER_ID.equals(p.getId()))
        .findFirst()
        .orElse(null);
  }

  @NotNull
  private static Collection<PluginDownloader> findAvailableUpdates(
      @NotNull ProgressIndicator indicator) {
    var baselineVersion = ApplicationInfo.getInstance().getBuild().getBaselineVersion();
    final Collection<PluginDownloader> result;

    // Baselines 201 to 210 use the 2020 checker, exactly 211 uses the 2021.1 checker, and every
    // other build, older ones included, uses the checker for 2021.2 onward; for example, 203 goes
    // to UpdaterChecker2020 and 222 to UpdaterCheckerFrom2021_2.
    if (baselineVersion >= 201 && baselineVersion < 211) {
      result = UpdaterChecker2020.findAvailableUpdates(indicator);
    } else if (baselineVersion == 211) {
      result = UpdaterChecker2021_1.findAvailableUpdates(indicator);
    } else {
      result = UpdaterCheckerFrom2021_2.findAvailableUpdates(indicator);
    }
    return result;
  }

}
