/*
 * Asks the IDE's UpdateChecker for pending plugin updates through reflection, calling a static
 * no-argument getPluginUpdates and returning an empty collection when the lookup or call fails or
 * yields null.
 */
package com.fenbelor.aixcoder.module.update.plugin.enterprise;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.openapi.updateSettings.impl.UpdateChecker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Finds available plugin updates by calling {@link UpdateChecker} reflectively (2020 API).
 */
final class UpdaterChecker2020 {
  private static final Logger LOG = Logger.getInstance(UpdaterChecker2020.class);

  @NotNull
  static Collection<PluginDownloader> findAvailableUpdates(@NotNull ProgressIndicator indicator) {
    Collection<?> updates;

    try {
      // getDeclaredMethod finds only a method declared on UpdateChecker itself, so if it is
      // absent, NoSuchMethodException leads to the empty fallback below.
      Method getPluginUpdatesMethod = UpdateChecker.class.getDeclaredMethod("getPluginUpdates");
      Object o = getPluginUpdatesMethod.invoke(null);
      // Elements are not checked here; they are treated as PluginDownloader only through the
      // unchecked cast on return.
      updates = o == null ? Collections.emptyList() : (Collection) o;
    } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
      LOG.error(e);
      Collection emptyUpdates = Collections.emptyList();

      return emptyUpdates;
    }

    Collection result = (Collection) updates;

    return result;
  }
}
