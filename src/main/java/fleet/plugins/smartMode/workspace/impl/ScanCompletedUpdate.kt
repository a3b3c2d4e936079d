/*
 * Sets a ProjectRootWatcherEntity's state to ScanCompleted, carrying the new files from one batch.
 */
package fleet.plugins.smartMode.workspace.impl

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress

internal class ScanCompletedUpdate(private val projectRootWatcher: ProjectRootWatcherEntity, private val newFiles: Set<FileAddress>) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    // Skips the write when the watcher entity no longer exists by the time this change runs.
    if (projectRootWatcher.exists()) {
      change[projectRootWatcher, ProjectRootWatcherEntity.stateAttr] = ProjectRootWatcherEntity.State.ScanCompleted(newFiles)
    }
  }
}
