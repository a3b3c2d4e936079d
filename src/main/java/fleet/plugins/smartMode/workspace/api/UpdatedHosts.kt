/*
 * Derives the host-to-restart-stamp map and the smart mode flag from a controller and its
 * workspace.
 */
package fleet.plugins.smartMode.workspace.api

import fleet.api.HostId
import fleet.common.WorkspaceEntity
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf

/**
 * When smart mode is off, the host map is empty.
 */
internal fun updatedHosts(
  backendController: BackendControllerEntity,
  workspace: WorkspaceEntity,
): Pair<PersistentMap<HostId, RestartStamp>, Boolean> =
  (backendController.activeHosts.takeIf { workspace.smartModeEnabled } ?: persistentMapOf()) to workspace.smartModeEnabled
