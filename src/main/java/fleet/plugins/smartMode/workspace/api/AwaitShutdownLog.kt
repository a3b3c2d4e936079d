/*
 * Suspends on a supplied shutdown signal in the given scope, then logs at info level which host
 * and controller received it.
 */
package fleet.plugins.smartMode.workspace.api

import fleet.api.HostId
import kotlinx.coroutines.CoroutineScope

internal class AwaitShutdownLog(
  private val awaitShutdownSignal: suspend CoroutineScope.() -> Unit,
  private val hostId: HostId,
  private val controller: BackendController,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The log below is written only after this returns normally.
    awaitShutdownSignal(scope)
    if (SmartModeWorker.logger.isInfoEnabled) {
      SmartModeWorker.logger.info("received shutdown signal on host=${hostId} for ${controller}")
    }
  }
}
