/*
 * Brings the shared project roots tied to one configurator id in line with a given set of
 * directories, through a ChangeScope. Roots outside the set lose this configurator and its
 * metadata, and are deleted once no configurator remains, but adhoc roots are kept. Each directory
 * under a workspace root then reuses the root carrying its label tag or marks a new one. That
 * configurator's adhoc markers on the root are dropped, and the input set is returned.
 */
package fleet.plugins.smartMode.workspace.impl

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.Tag
import fleet.common.fs.findWorkspaceRootEntity
import fleet.common.fs.markProjectRoot
import fleet.common.project.getMeta
import fleet.plugins.smartMode.common.impl.AdhocSharedProjectRootMarkerEntity
import fleet.plugins.smartMode.common.impl.isAdhocConfiguratorId
import fleet.plugins.smartMode.workspace.api.ProjectConfiguratorEntity

internal class UpdateConfiguratorDirectories(private val directories: Set<FileAddress>,
                                            private val configuratorId: ConfiguratorId,
                                            private val projectConfiguratorEntity: ProjectConfiguratorEntity) : (ChangeScope) -> Set<FileAddress> {
  override fun invoke(changeScope: ChangeScope): Set<FileAddress> {
    // Directories are grouped by their enclosing workspace root entity, and those with none fall
    // under a null key that is skipped later.
    val directoryAndRoots = directories.groupBy { directoryAddress -> directoryAddress.findWorkspaceRootEntity() }
    entities(SharedProjectRootEntity.configuratorsAttr, configuratorId)
      .filterNot { directories.contains(it.fileAddress) }
      .forEach { projectRootEntity ->
        if (projectRootEntity.isAdhocConfiguratorId(configuratorId)) {
          // we don't remove adhoc projects
          return@forEach
        }
        ProjectRootConfiguratorWorker.logger.debug { "Removing configurator $configuratorId for $projectRootEntity" }
        // Only this configurator id is detached, so other configurators on the root stay.
        changeScope.remove(projectRootEntity, SharedProjectRootEntity.configuratorsAttr, configuratorId)
        projectRootEntity.getMeta().filter { it.configuratorId == configuratorId }.forEach {
          changeScope.delete(it)
        }
        if (projectRootEntity.configurators.isEmpty()) {
          ProjectRootConfiguratorWorker.logger.debug { "Removing $projectRootEntity: no configurators left" }
          changeScope.delete(projectRootEntity)
        }
      }
    val label = projectConfiguratorEntity.label
    for ((workspaceRoot, groupedProjectDirs) in directoryAndRoots) {
      // Directories outside any workspace root are neither marked nor attached.
      if (workspaceRoot == null) continue
      for (projectConfiguratorRootDir in groupedProjectDirs) {
        // reuse an existing root with the same tag, otherwise mark a new one
        val projectRoot =
          entities(SharedProjectRootEntity.tagAttr, Tag(label, projectConfiguratorRootDir)).singleOrNullOrThrow()?.also {
            // An existing root with the same label and directory gains this configurator, and more
            // than one such root makes singleOrNullOrThrow throw.
            changeScope.add(it, SharedProjectRootEntity.configuratorsAttr, configuratorId)
          } ?: changeScope.markProjectRoot(workspaceRoot, projectConfiguratorRootDir, label, configuratorId)
        ProjectRootConfiguratorWorker.logger.debug { "Adding configurator $configuratorId for $projectRoot" }
        // forcefully cleanup all adhoc markers
        entities(AdhocSharedProjectRootMarkerEntity.sharedProjectRootEntityAttr, projectRoot).filter {
          // Only this configurator's markers are deleted, and markers from other configurators
          // stay on the root.
          it.configuratorId == configuratorId
        }.forEach { adhocMarkerEntity ->
          ProjectRootConfiguratorWorker.logger.info { "Removing adhoc marker for configurator $configuratorId for $projectRoot" }
          changeScope.delete(adhocMarkerEntity)
        }
      }
    }
    return directories
  }
}

// Returns the only element, null when empty, and throws when there is more than one.
private fun <T> Iterable<T>.singleOrNullOrThrow(): T? {
  // found tells an empty iterable apart from one whose single element is itself null.
  var single: T? = null
  var found = false
  for (element in this) {
    // A second element throws, so [a, b] fails on b with both elements named in the message.
    if (found) {
      throw IllegalArgumentException("Collection contains more than one matching element: $single, $element")
    }
    single = element
    found = true
  }
  return single
}
