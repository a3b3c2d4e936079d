/*
 * Keeps backend plug-ins in step with the plug-ins loaded in each workspace, and restarts backends
 * whose install reported that a restart is needed. One worker launches per plug-ins service that
 * has a backend kind; it gathers the requested references from that host's workspace scopes and
 * installs them. handleResult turns each install failure into a log warning or a restart marker. A
 * second worker picks up markers with restartNeeded set; trackAndRestart bumps the host's stamp on
 * the controllers, waits for a fresh backend of that kind, then clears the marker's flags.
 */
package fleet.plugins.smartMode.workspace.impl

import com.jetbrains.rhizomedb.entities
import fleet.api.HostId
import fleet.api.RpcResult
import fleet.api.errorOrNull
import fleet.common.topology.each
import fleet.common.topology.services
import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.first
import fleet.kernel.rete.filterNotNull
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.kernel.shared
import fleet.plugins.smartMode.backendPluginDescriptor.BackendPluginReference
import fleet.plugins.smartMode.backendPluginDescriptor.BackendRequirements
import fleet.plugins.smartMode.common.api.BackendRestartMarkerEntity
import fleet.plugins.smartMode.common.impl.getBackendKind
import fleet.plugins.smartMode.protocol.BackendKind
import fleet.plugins.smartMode.protocol.BackendPluginFailure
import fleet.plugins.smartMode.protocol.BackendPluginsApi
import fleet.plugins.smartMode.workspace.api.BackendControllerEntity
import fleet.plugins.smartMode.workspace.api.requestedReferences
import fleet.rpc.client.durable
import fleet.util.logging.logger
import fleet.util.singleOrNullOrThrow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

internal object BackendPluginInstaller {
  val logger = logger<BackendPluginInstaller>()
}

/**
 * Installs the backend plugins required by loaded plugins on every backend,
 * and restarts backends that were marked as needing a restart.
 */
fun ContributionScope.backendPluginsInstaller(pluginScope: PluginScope) {
  // This lenient parser is handed to requestedReferences, so keys it does not know are skipped
  // rather than failing the decode.
  val json = Json {
    ignoreUnknownKeys = true
  }

  worker("backend plugin installer") {
    each(BackendPluginsApi)
      .filter { service -> service.getBackendKind() != null }
      .launchOnEach {
        service ->
        val backendKind = service.getBackendKind() ?: return@launchOnEach

        BackendPluginInstaller.logger.debug { "Installing plugins on $backendKind backend" }

        // With no workspace scopes on the host, the chain yields null and falls back to an empty
        // set, so install is still called with nothing requested.
        query {
          val requirements = service.provider.endpoint.runningOnHostId.workspaceScopes()
            ?.flatMap {
              it.scopeUi?.pluginScope?.plugins ?: emptySequence()
            }
            ?.mapNotNull { pluginScope.byPluginId(it) }
            ?.filter(loadedPluginFilter(backendKind))
            ?.let { requestedReferences(it, backendKind, json) } ?: emptySet()

          requirements to service
        }.launchOnEach { (requirements, pluginApi) ->
          launch {
            // Every outcome, success included, goes through handleResult.
            val result = durable { pluginApi.api.install(requirements) }
            handleResult(result, requirements, backendKind, pluginApi.provider.endpoint.runningOnHostId, "installation")
          }
        }
      }
  }
  worker("backend restarter") {
    // restartNeeded is compared to true, so markers where it is false or unset are ignored.
    BackendRestartMarkerEntity.each().filter { it.restartNeeded == true }.launchOnEach {
      BackendPluginInstaller.logger.debug { "backendNeedsRestart for ${it.backendKind}" }
      trackAndRestart(it)
    }
  }
}

/**
 * Restarts the backend on the marker's host by bumping the host's restart stamp; the marker stops asking once a new
 * backend of its kind offers its plug-ins service there.
 */
private suspend fun trackAndRestart(marker: BackendRestartMarkerEntity) {
  val hostId = marker.hostId
  val backendKind = marker.backendKind
  // The filter is a local function so that each call, including the one inside the query below,
  // reads the current services instead of a stored list.
  fun backends() = services(BackendPluginsApi).filter { it.provider.endpoint.runningOnHostId == hostId && it.getBackendKind() == backendKind }
  // This snapshot must come before the stamp bump, or the restarted backend could already be in
  // it.
  val before = backends()
  change {
    shared { marker[BackendRestartMarkerEntity.restartRequestedAttr] = true }
    // Only controllers already listing this host get its stamp incremented, for example from 3 to
    // 4; hosts absent from a controller are left out.
    BackendControllerEntity.all().forEach { controller ->
      controller.activeHosts[hostId]?.let { controller[BackendControllerEntity.activeHostsAttr] = controller.activeHosts.put(hostId, it.inc()) }
    }
  }
  // The wait ends only when every backend present is new: with before = {A}, a set {A, B} keeps
  // waiting, while {B} completes it.
  query { backends() }.first { it.isNotEmpty() && it.none(before::contains) }
  // Clearing restartNeeded drops the marker from the restarter's filter until markRestartNeeded
  // sets it again.
  change {
    shared {
      marker[BackendRestartMarkerEntity.restartNeededAttr] = false
      marker[BackendRestartMarkerEntity.restartRequestedAttr] = false
    }
  }
}

/**
 * A match is either an equal reference or two marketplace references with the same id, whatever
 * their other fields hold.
 */
private fun BackendRequirements.containsSame(unreachablePlugin: BackendPluginReference): Boolean {
  for (reference in pluginReferences) {
    if (unreachablePlugin == reference) {
      return true
    }
    if (unreachablePlugin is BackendPluginReference.Marketplace && reference is BackendPluginReference.Marketplace && reference.id == unreachablePlugin.id) {
      return true
    }
  }
  return false
}

/**
 * A null error means success and is logged; LoadingError only logs a warning, while RestartNeeded
 * records a marker for this host and kind.
 */
internal suspend fun handleResult(result: RpcResult<Unit, BackendPluginFailure>, pluginReferences: Set<BackendPluginReference>, backendKind: BackendKind, hostId: HostId, operation: String) =
  result.errorOrNull()?.let {
    when (it) {
      is BackendPluginFailure.LoadingError ->
        BackendPluginInstaller.logger.warn { "Backend plugin ${operation} failed: ${it.message}" }
      is BackendPluginFailure.RestartNeeded -> {
        BackendPluginInstaller.logger.debug { "Restart needed to complete backend plugin ${operation} for ${pluginReferences}" }
        change {
          shared {
            markRestartNeeded(hostId, backendKind)
          }
        }
      }
    }
  } ?: BackendPluginInstaller.logger.debug { "Plugin ${operation} finished successfully for ${pluginReferences}" }

private fun SharedChangeScope.markRestartNeeded(hostId: HostId, backendKind: BackendKind) {
  // There is one marker per backend kind and host; an existing marker is reused.
  val backendRestartMarker =
    entities(BackendRestartMarkerEntity.backendKindAttr, backendKind).filter { it.hostId == hostId }.singleOrNullOrThrow()
    ?: new(BackendRestartMarkerEntity) {
      it[BackendRestartMarkerEntity.backendKindAttr] = backendKind
      it[BackendRestartMarkerEntity.hostIdAttr] = hostId
    }

  // Setting the flag on a new or reused marker alike is what lets the backend restarter worker
  // pick it up.
  backendRestartMarker[BackendRestartMarkerEntity.restartNeededAttr] = true
}

/**
 * The key is the kind's name plus a suffix, so a kind named Foo gives "Foo-plugins".
 */
fun BackendKind.requirementsMetaKey() = "${name}-plugins"
