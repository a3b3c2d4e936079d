/*
 * Plugin that starts the smart-mode workspace backend. Inside load, it installs the backend
 * plugins for the given scope and then registers each smart-mode worker in turn.
 */
package fleet.plugins.smartMode.workspace.impl

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.plugins.smartMode.workspace.api.smartModeWorker

class SmartModeWorkspacePlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = Companion
  companion object : Plugin.Key<Unit>
  override fun ContributionScope.load(pluginScope: PluginScope) {
    backendPluginsInstaller(pluginScope)
    worker(::smartModeWorker)
    worker(::smartModePerformanceWorker)
    worker(::backendAutoImportUpdating)
    worker(::backendProgressUpdating)
    worker(::projectConfiguratorWorker)
    worker(::serveProjectRoots)
    worker(::backendExceptionsPropagationWorker)
    worker(::collapseAdhocOnlyRoots)
    /**
     * This worker is a lambda because importingSmartModeProblemsUpdating needs pluginScope, while
     * the other workers are passed as plain function references.
     */
    worker {
      importingSmartModeProblemsUpdating(pluginScope)
    }
  }
}
