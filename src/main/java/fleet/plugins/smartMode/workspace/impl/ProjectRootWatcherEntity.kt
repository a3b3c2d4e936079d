/*
 * Stores in rhizomedb a watcher that links one project configurator to one shared workspace root,
 * and keeps a scan state for that pairing. The three properties read their values through the
 * companion's attributes, and both references are required.
 */
package fleet.plugins.smartMode.workspace.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.plugins.smartMode.workspace.api.ProjectConfiguratorEntity

internal data class ProjectRootWatcherEntity(override val eid: EID) : Entity {

  val projectConfiguratorEntity: ProjectConfiguratorEntity by projectConfiguratorEntityAttr
  val sharedWorkspaceRootEntity: SharedWorkspaceRootEntity by sharedWorkspaceRootEntityAttr
  val state: State by stateAttr

  /**
   * The state is either Uninitialized or ScanCompleted, which holds the set of file addresses that
   * were scanned.
   */
  sealed class State {
    data object Uninitialized : State()

    data class ScanCompleted(
      val files: Set<FileAddress>
    ) : State()
  }

  companion object : EntityType<ProjectRootWatcherEntity>(ProjectRootWatcherEntity::class, ::ProjectRootWatcherEntity) {
    /**
     * CASCADE_DELETE_BY removes this watcher when the referenced configurator or root is deleted.
     */
    val projectConfiguratorEntityAttr = requiredRef<ProjectConfiguratorEntity>("projectConfiguratorEntity", RefFlags.CASCADE_DELETE_BY)
    val sharedWorkspaceRootEntityAttr = requiredRef<SharedWorkspaceRootEntity>("sharedWorkspaceRootEntity", RefFlags.CASCADE_DELETE_BY)
    /**
     * The state is stored as a required transient attribute, not as a reference to another entity.
     */
    val stateAttr = requiredTransient<State>("state")
  }
}
