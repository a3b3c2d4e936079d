// Stand-in of the host's plug-in bundle types.
package fleet.bundles

import kotlinx.serialization.Serializable

@Serializable
data class PluginName(val name: String)

/** A plug-in as the loader knows it: its name and its meta entries. */
data class PluginDescriptor(val name: PluginName, val meta: Map<String, String> = emptyMap())

data class ResolvedPluginsConfig(val plugins: Set<PluginName>)
