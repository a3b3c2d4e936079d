package fleet.plugins.smartMode.workspace.api

import fleet.api.HostId
import kotlinx.coroutines.CoroutineScope

/**
 * Runs one backend on a host; a backend plug-in implements it and registers it as a BackendControllerEntity.
 */
interface BackendController {
  /** Starts the backend on [hostId] in [scope]; it runs until the scope is cancelled. */
  suspend fun startBackend(scope: CoroutineScope, hostId: HostId)

  /** Returns once the backend on [hostId] has shut down by itself. */
  suspend fun awaitShutdownSignal(scope: CoroutineScope, hostId: HostId)
}
