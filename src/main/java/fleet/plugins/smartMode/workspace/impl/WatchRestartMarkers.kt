/*
 * For each backend restart marker whose restartNeeded is true, logs a debug message and sets
 * restartRequested to true on that marker inside a shared change.
 */
package fleet.plugins.smartMode.workspace.impl

import fleet.bundles.ResolvedPluginsConfig
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.shared
import fleet.plugins.smartMode.common.api.BackendRestartMarkerEntity

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.watchRestartMarkers(config: ResolvedPluginsConfig) {
  BackendRestartMarkerEntity.each().filter { it.restartNeeded == true }.launchOnEach { marker ->
    BackendPluginInstaller.logger.debug("Backend restart requested to complete plugins installation")
    change {
      shared {
        // Only restartRequestedAttr is written here, and restartNeeded keeps its current value.
        marker.set(BackendRestartMarkerEntity.restartRequestedAttr, true)
      }
    }
  }
}
