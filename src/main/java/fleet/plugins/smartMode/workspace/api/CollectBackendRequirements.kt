package fleet.plugins.smartMode.workspace.api

import fleet.bundles.PluginName
import fleet.kernel.plugins.LoadedPluginEntity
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
  val references = plugins.flatMapTo(LinkedHashSet()) {
    requirementsJson.decodeFromString(BackendRequirements.serializer(), it.plugin.meta.getValue(backendKind.requirementsMetaKey())).pluginReferences
  }
  return BackendRequirements(references) to plugins.map { it.name }
}
