/*
 * Posts a restart message through the progress provider, then shuts down the backend and suspends
 * until the shutdown completes.
 */
package fleet.plugins.smartMode.workspace.api

import fleet.common.SimpleProgressProvider
import kotlinx.coroutines.CoroutineScope

internal class ShutdownBackendProgress(
  private val backend: ManagedBackend,
  private val rootTagLabel: String,
) : suspend (CoroutineScope, SimpleProgressProvider) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, progressReporter: SimpleProgressProvider) {
    // Resets finished and failed to false so progress reads as under way.
    progressReporter.update { progress ->
      progress.copy(info = buildString {
        append(rootTagLabel)
        append(" backend is restarting because some settings were changed")
      }, finished = false, failed = false)
    }

    // If getMaybeRunning() or its handle is null, nothing is shut down and this returns at once.
    backend.state.getMaybeRunning()?.handle?.shutdownAndWait()
  }
}
