/*
 * Predicate over configurator-and-root pairs that keeps a pair only when its project root is
 * active.
 */
package fleet.plugins.smartMode.workspace.impl

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.isActive
import fleet.plugins.smartMode.workspace.api.ProjectConfiguratorEntity

internal object ActiveRootFilter : (Pair<ProjectConfiguratorEntity, SharedProjectRootEntity>) -> Boolean {
  override fun invoke(configuratorAndRoot: Pair<ProjectConfiguratorEntity, SharedProjectRootEntity>): Boolean {
    // The configurator half of the pair plays no part in the decision.
    return configuratorAndRoot.second.isActive
  }
}
