package fleet.plugins.smartMode.workspace.impl

import fleet.bundles.PluginName
import fleet.common.topology.Service
import fleet.kernel.plugins.LoadedPluginEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.waitForPlugins
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.withEntities
import fleet.plugins.smartMode.common.impl.getBackendKind
import fleet.plugins.smartMode.protocol.BackendKind
import fleet.plugins.smartMode.protocol.BackendPluginsApi
import fleet.plugins.smartMode.workspace.api.collectBackendRequirements
import fleet.plugins.smartMode.workspace.api.requestedReferences
import fleet.rpc.client.durable

import java.util.concurrent.ConcurrentSkipListSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

internal suspend fun CoroutineScope.installPluginsForService(
  pluginsService: Service<BackendPluginsApi>,
  pluginScope: PluginScope,
  json: Json,
) {
  // Requirements are collected only after waitForPlugins returns, so they cover the plugins loaded
  // by then.
  waitForPlugins()
  // Throws if the service reports no backend kind, and then nothing below runs.
  val backendKind = pluginsService.getBackendKind()!!
  val (backendRequirements, plugins) = collectBackendRequirements(backendKind)
  val pluginsToSkip = withEntities(pluginsService.provider) {
    val result = durable { pluginsService.api.install(backendRequirements.pluginReferences) }
    handleResult(result, backendRequirements.pluginReferences, backendKind, pluginsService.provider.endpoint.runningOnHostId, "installation")

    // Plugins are compared by name only, so plugins sharing a name collapse into one entry; the
    // set is concurrent because every launched handler gets it.
    ConcurrentSkipListSet<PluginName>(compareBy { it.name }).also {
      it.addAll(plugins)
    }
  }
  LoadedPluginEntity.each().filter(
    loadedPluginFilter(backendKind)
  ).launchOnEach { pluginToReload ->
    pluginLaunchHandler(pluginsToSkip, backendKind, pluginsService, pluginScope, json)(pluginToReload)
  }
}

/**
 * Keeps the loaded plug-ins that ask for backend plug-ins of [backendKind]. Plug-ins that failed to load are skipped, as
 * are those whose metadata is missing or empty, so the decoder never receives an empty string.
 */
internal fun loadedPluginFilter(backendKind: BackendKind): (LoadedPluginEntity) -> Boolean = {
  it.error == null && it.plugin.meta[backendKind.requirementsMetaKey()]?.isNotEmpty() == true
}

/**
 * Makes the handler that installs on the service what a loaded plug-in not yet in [pluginsToSkip] asks for, and adds
 * it there.
 */
internal fun pluginLaunchHandler(
  pluginsToSkip: MutableSet<PluginName>,
  backendKind: BackendKind,
  pluginsService: Service<BackendPluginsApi>,
  pluginScope: PluginScope,
  json: Json,
): suspend (LoadedPluginEntity) -> Unit = { plugin ->
  if (pluginsToSkip.add(plugin.name)) {
    val references = requestedReferences(listOf(plugin), backendKind, json)
    val result = durable { pluginsService.api.install(references) }
    handleResult(result, references, backendKind, pluginsService.provider.endpoint.runningOnHostId, "installation")
  }
}
