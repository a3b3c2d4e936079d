/*
 * Adapts a scope-taking suspend function to request backends for one controller's active project
 * roots; the scope itself is unused.
 */
package fleet.plugins.smartMode.workspace.api

import kotlinx.coroutines.CoroutineScope

internal class RequestActiveRootBackends(
  private val backendController: BackendControllerEntity,
  private val rootTagLabel: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    requestBackendsForActiveProjectRoots(backendController, rootTagLabel)
  }
}
