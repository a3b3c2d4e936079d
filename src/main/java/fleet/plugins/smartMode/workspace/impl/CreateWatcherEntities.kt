/*
 * Creates two entities in one change: a ProjectRootWatcherEntity in the Uninitialized state, and a
 * BatchFsWatcherEntity that watches the workspace root for the given project file patterns. The fs
 * watcher's callback holds the project root watcher, so each later batch of files updates that
 * entity's state.
 */
package fleet.plugins.smartMode.workspace.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.fs.BatchFsWatcherEntity
import fleet.common.fs.Pattern
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.cascadeDelete
import fleet.plugins.smartMode.workspace.api.ProjectConfiguratorEntity

internal class CreateWatcherEntities(
    private val workspaceRootEntity: SharedWorkspaceRootEntity,
    private val projectConfiguratorEntity: ProjectConfiguratorEntity,
    private val projectFilePatterns: List<Pattern>,
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    // Must exist before the fs watcher is created, because the fs watcher's callback is built
    // around this entity.
    val projectRootWatcher = change.new(ProjectRootWatcherEntity) {
      it.set(ProjectRootWatcherEntity.sharedWorkspaceRootEntityAttr, workspaceRootEntity)
      it.set(ProjectRootWatcherEntity.projectConfiguratorEntityAttr, projectConfiguratorEntity)
      it.set(ProjectRootWatcherEntity.stateAttr, ProjectRootWatcherEntity.State.Uninitialized)
    }
    val fsWatcher = change.new(BatchFsWatcherEntity) {
      it.set(BatchFsWatcherEntity.filePathSuffixAttr, projectFilePatterns)
      it.set(BatchFsWatcherEntity.sharedWorkspaceRootEntityAttr, workspaceRootEntity)
      it.set(BatchFsWatcherEntity.callbackAttr, ProjectRootWatcherCallback(projectRootWatcher))
    }
    // Links the two new entities for cascading deletion, with the project root watcher passed
    // first.
    change.cascadeDelete(projectRootWatcher, fsWatcher)
  }
}
