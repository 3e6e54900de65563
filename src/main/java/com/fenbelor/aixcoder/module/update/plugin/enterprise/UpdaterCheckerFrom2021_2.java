/*
 * Retrieves enabled plugin updates through a reflective chain. The static getInternalPluginUpdates
 * returns a result object, its getPluginUpdates returns a container, and that container's
 * getAllEnabled supplies the collection that is returned. Each step looks up the next public
 * method on the runtime class of the previous step's result. A failed lookup or call is logged and
 * yields an empty collection.
 */
package com.fenbelor.aixcoder.module.update.plugin.enterprise;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.openapi.updateSettings.impl.UpdateChecker;
import com.intellij.openapi.util.BuildNumber;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Finds available plugin updates by calling {@link UpdateChecker} reflectively (2021.2+ API).
 */
public class UpdaterCheckerFrom2021_2 {
  private static final Logger LOG = Logger.getInstance(UpdaterCheckerFrom2021_2.class);

  @NotNull
  static Collection<PluginDownloader> findAvailableUpdates(@NotNull ProgressIndicator indicator) {
    Collection<?> updates;

    try {
      Method getInternalPluginUpdatesMethod = UpdateChecker.class.getMethod("getInternalPluginUpdates", BuildNumber.class, ProgressIndicator.class);
      // Null goes in as the BuildNumber argument and the caller's indicator as the progress
      // argument; the receiver is null because the target is static.
      Object o = getInternalPluginUpdatesMethod.invoke(null, null, indicator);

      Method getPluginUpdatesMethod = o.getClass().getMethod("getPluginUpdates");
      Object pluginUpdates = getPluginUpdatesMethod.invoke(o);

      // The results o and pluginUpdates must be non-null for these getClass calls to run.
      Method getAllEnabledMethod = pluginUpdates.getClass().getMethod("getAllEnabled");
      Object allEnabled = getAllEnabledMethod.invoke(pluginUpdates);

      updates = allEnabled == null ? Collections.emptyList() : (Collection) allEnabled;
    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      LOG.error(e);
      Collection emptyUpdates = Collections.emptyList();
      return emptyUpdates;
    }

    Collection result = (Collection) updates;

    return result;
  }
}
