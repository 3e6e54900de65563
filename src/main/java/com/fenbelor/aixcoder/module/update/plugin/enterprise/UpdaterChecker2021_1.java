/*
 * Collects pending plugin updates through reflection in two steps. The static checkPluginsUpdate
 * runs a check with the caller's progress indicator, and getAvailableUpdates is then read from the
 * object it returns. A lookup or invocation failure is logged and turns into an empty collection,
 * as does a null update list.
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
 * Finds available plugin updates by calling {@link UpdateChecker} reflectively (2021.1 API).
 */
final class UpdaterChecker2021_1 {
  private static final Logger LOG = Logger.getInstance(UpdaterChecker2021_1.class);

  @NotNull
  static Collection<PluginDownloader> findAvailableUpdates(@NotNull ProgressIndicator indicator) {
    Collection<?> updates;

    try {
      Method checkPluginsUpdateMethod = UpdateChecker.class.getMethod("checkPluginsUpdate", ProgressIndicator.class);
      // The indicator is forwarded so the IDE check can report progress; the result must be
      // non-null, because its runtime class is inspected next.
      Object checkPluginsResult = checkPluginsUpdateMethod.invoke(null, indicator);

      // getDeclaredMethod searches only the result's concrete class, not its superclasses.
      Method getAvailableUpdatesMethod = checkPluginsResult.getClass().getDeclaredMethod("getAvailableUpdates");
      Object o = getAvailableUpdatesMethod.invoke(checkPluginsResult);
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
