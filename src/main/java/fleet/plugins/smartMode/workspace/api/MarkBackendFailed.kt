/*
 * Sets one host's managed backend to the Failed state and always returns true.
 */
package fleet.plugins.smartMode.workspace.api

import fleet.api.HostId

internal suspend fun markBackendFailed(
  runningBackends: MutableMap<HostId, ManagedBackend>,
  backend: MutableMap.MutableEntry<HostId, ManagedBackend>,
): Boolean {
  // When the host has no entry, the lambda returns null, so nothing is added.
  runningBackends.compute(backend.key) { _, v -> v?.copy(state = BackendState.Failed) }
  return true
}
