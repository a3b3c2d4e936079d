package fleet.plugins.smartMode.workspace.api

import fleet.bundles.PluginName
import fleet.kernel.plugins.LoadedPluginEntity
import fleet.plugins.smartMode.backendPluginDescriptor.BackendPluginReference
import fleet.plugins.smartMode.backendPluginDescriptor.BackendRequirements
import fleet.plugins.smartMode.protocol.BackendKind
import fleet.plugins.smartMode.workspace.impl.loadedPluginFilter
import fleet.plugins.smartMode.workspace.impl.requirementsMetaKey
import kotlinx.serialization.json.Json

private val requirementsJson = Json { ignoreUnknownKeys = true }

/**
 * The backend plug-ins that the loaded plug-ins ask for on a backend of [backendKind], and the plug-ins that ask.
 */
internal fun collectBackendRequirements(backendKind: BackendKind): Pair<BackendRequirements, List<PluginName>> {
  val plugins = LoadedPluginEntity.all().filter(loadedPluginFilter(backendKind))
  return BackendRequirements(requestedReferences(plugins, backendKind, requirementsJson)) to plugins.map { it.name }
}

/**
 * The backend plug-in references that [plugins] ask for in their meta for [backendKind].
 */
internal fun requestedReferences(plugins: List<LoadedPluginEntity>, backendKind: BackendKind, json: Json): Set<BackendPluginReference> =
  plugins.flatMapTo(LinkedHashSet()) {
    json.decodeFromString(BackendRequirements.serializer(), it.plugin.meta.getValue(backendKind.requirementsMetaKey())).pluginReferences
  }
