package fleet.plugins.smartMode.protocol

import fleet.api.RpcResult
import fleet.common.topology.ServiceKey
import fleet.plugins.smartMode.backendPluginDescriptor.BackendPluginReference
import kotlinx.serialization.Serializable

/** A kind of backend, such as the one of a language; it names the meta key of its plug-in requirements. */
@Serializable
data class BackendKind(val name: String) {
  companion object {
    /** The endpoint attribute that names the kind of the backend offering a service. */
    const val ENDPOINT_ATTRIBUTE = "backendKind"
  }
}

sealed class BackendPluginFailure {
  data class LoadingError(val message: String) : BackendPluginFailure()
  data object RestartNeeded : BackendPluginFailure()
}

/** Installs backend plug-ins on the backend that offers it. */
interface BackendPluginsApi {
  suspend fun install(references: Set<BackendPluginReference>): RpcResult<Unit, BackendPluginFailure>

  companion object : ServiceKey<BackendPluginsApi>
}
