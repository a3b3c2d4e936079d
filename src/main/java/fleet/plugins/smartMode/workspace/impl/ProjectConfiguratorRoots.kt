/*
 * Pairs a configurator entity with every shared project root whose configurators attribute holds
 * that configurator's id.
 */
package fleet.plugins.smartMode.workspace.impl

import com.jetbrains.rhizomedb.entities
import fleet.common.fs.SharedProjectRootEntity
import fleet.plugins.smartMode.workspace.api.ProjectConfiguratorEntity

internal object ProjectConfiguratorRoots : (ProjectConfiguratorEntity) -> Set<Pair<ProjectConfiguratorEntity, SharedProjectRootEntity>> {
  /**
   * Yields an empty set when no root lists the configurator, and toSet collapses any repeated
   * pairs.
   */
  override fun invoke(configuratorEntity: ProjectConfiguratorEntity): Set<Pair<ProjectConfiguratorEntity, SharedProjectRootEntity>> =
    entities(SharedProjectRootEntity.configuratorsAttr, configuratorEntity.id)
      .map { configuratorEntity to it }
      .toSet()
}
