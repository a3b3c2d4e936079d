/*
 * Passes fs watcher batches into the database: each batch runs ScanCompletedUpdate for the bound
 * watcher inside a change, passing only newFiles and ignoring changedFiles.
 */
package fleet.plugins.smartMode.workspace.impl

import fleet.api.FileAddress
import fleet.common.fs.BatchFsWatcherCallback
import fleet.kernel.change

internal class ProjectRootWatcherCallback(private val projectRootWatcher: ProjectRootWatcherEntity) : BatchFsWatcherCallback {
  override suspend fun onBatchUpdate(changedFiles: Set<FileAddress>, newFiles: Set<FileAddress>) {
    change(ScanCompletedUpdate(projectRootWatcher, newFiles))
  }
}
