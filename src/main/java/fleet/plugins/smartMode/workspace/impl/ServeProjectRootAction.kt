/*
 * Serves one project root through a configurator that is fixed at construction, doing the work
 * when invoked.
 */
package fleet.plugins.smartMode.workspace.impl

import fleet.common.fs.SharedProjectRootEntity
import fleet.plugins.smartMode.workspace.api.ProjectConfiguratorEntity

internal class ServeProjectRootAction(private val projectConfiguratorEntity: ProjectConfiguratorEntity,
                                     private val root: SharedProjectRootEntity) {
  suspend operator fun invoke() {
    // The backend is prepared first, and serving starts only after that suspending call returns.
    projectConfiguratorEntity.configurator.prepareBackendForProjectRoot(root)
    projectConfiguratorEntity.configurator.serveProjectRoot(root)
  }
}
