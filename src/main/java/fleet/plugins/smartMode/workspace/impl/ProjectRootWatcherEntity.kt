package fleet.plugins.smartMode.workspace.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.plugins.smartMode.workspace.api.ProjectConfiguratorEntity

private data class ProjectRootWatcherEntity(override val eid: EID) : Entity {

  val projectConfiguratorEntity: ProjectConfiguratorEntity by ProjectConfiguratorEntityAttr
  val sharedWorkspaceRootEntity: SharedWorkspaceRootEntity by SharedWorkspaceRootEntityAttr
  val state: State by StateAttr

  sealed class State {
    /**
     * Separate from ScanCompleted(emptySet()): means no scan has finished yet, not that the root
     * has no files.
     */
    data object Uninitialized : State()

    data class ScanCompleted(
      val files: Set<FileAddress>
    ) : State()
  }

  companion object : EntityType<ProjectRootWatcherEntity>(ProjectRootWatcherEntity::class, ::ProjectRootWatcherEntity) {
    /**
     * Deleting the referenced configurator or workspace root also deletes this watcher, via
     * CASCADE_DELETE_BY on both refs.
     */
    val ProjectConfiguratorEntityAttr = requiredRef<ProjectConfiguratorEntity>("projectConfiguratorEntity", RefFlags.CASCADE_DELETE_BY)
    val SharedWorkspaceRootEntityAttr = requiredRef<SharedWorkspaceRootEntity>("sharedWorkspaceRootEntity", RefFlags.CASCADE_DELETE_BY)
    val StateAttr = requiredTransient<State>("state")
  }
}
