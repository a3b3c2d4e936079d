package fleet.plugins.smartMode.backendPluginDescriptor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class BackendPluginReference {
  @Serializable
  @SerialName("marketplace")
  data class Marketplace(val id: String) : BackendPluginReference()
}

/** The backend plug-ins that a plug-in asks for, read from its meta. */
@Serializable
data class BackendRequirements(val pluginReferences: Set<BackendPluginReference> = emptySet())
