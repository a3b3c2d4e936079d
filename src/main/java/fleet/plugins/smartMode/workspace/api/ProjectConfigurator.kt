package fleet.plugins.smartMode.workspace.api

import com.jetbrains.rhizomedb.entity

import fleet.api.FileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedConfiguratorEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.Match
import fleet.kernel.shared
import kotlinx.coroutines.flow.Flow

/**
 * Finds the project roots of one kind of project and serves them.
 */
interface ProjectConfigurator {
  /** Suffixes of the paths of the files that mark a project, such as a build file's name. */
  val projectFilePatterns: List<Pattern>

  /** The project directories that the [files] found under [workspaceRoot] make, as they change. */
  fun watchProjectDirectories(files: Set<FileAddress>, workspaceRoot: SharedWorkspaceRootEntity): Flow<Match<Set<FileAddress>>>

  suspend fun prepareBackendForProjectRoot(root: SharedProjectRootEntity)

  suspend fun serveProjectRoot(root: SharedProjectRootEntity)
}

/**
 * Each call creates a new entity, so a repeated configuratorId conflicts with the unique IdAttr.
 */
fun ContributionScope.projectConfigurator(configuratorId: ConfiguratorId, label: String, configurator: ProjectConfigurator) {
  val projectConfiguratorEntity = ProjectConfiguratorEntity.new {
    it[ProjectConfiguratorEntity.IdAttr] = configuratorId
    it[ProjectConfiguratorEntity.LabelAttr] = label
    it[ProjectConfiguratorEntity.ConfiguratorAttr] = configurator
  }
  // An existing shared entity is reused as is, so only the first contributor's label and plugin
  // name are kept.
  val sharedEntity = entity(SharedConfiguratorEntity.configuratorIdAttr, configuratorId) ?: shared {
    SharedConfiguratorEntity.new {
      it[SharedConfiguratorEntity.configuratorIdAttr] = configuratorId
      it[SharedConfiguratorEntity.labelAttr] = label
      it[SharedConfiguratorEntity.pluginNameAttr] = contributorScope.pluginName
    }
  }
  // Linked last, once both entities exist.
  projectConfiguratorEntity.set(ProjectConfiguratorEntity.SharedConfigurationAttr, sharedEntity)
}
