// Stand-in of the host's workspace: the workspace entity, its scopes and shared progress.
package fleet.common

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.plugins.PluginScope
import fleet.util.logging.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.serializer

data class WorkspaceEntity(override val eid: Int) : Entity {
  val smartModeEnabled: Boolean by smartModeEnabledAttr

  companion object : EntityType<WorkspaceEntity>(WorkspaceEntity::class, ::WorkspaceEntity) {
    val smartModeEnabledAttr = requiredValue("smartModeEnabled", Boolean.serializer())
  }
}

class ScopeUi(val pluginScope: PluginScope?)

/** A workspace opened on a host; the stand-in host has one for each host with a workspace root. */
class WorkspaceScope(val scopeUi: ScopeUi?) {
  companion object {
    internal var pluginScope: PluginScope? = null

    fun of(hostId: HostId): List<WorkspaceScope> =
      if (SharedWorkspaceRootEntity.all().any { it.dirAddress.hostId == hostId }) listOf(WorkspaceScope(ScopeUi(pluginScope))) else emptyList()
  }
}

data class Progress(val title: String, val info: String? = null, val finished: Boolean = false, val failed: Boolean = false)

class SimpleProgressProvider(title: String) {
  val progress = MutableStateFlow(Progress(title))

  fun update(f: (Progress) -> Progress) {
    progress.update(f)
    logger<SimpleProgressProvider>().info { progress.value }
  }
}

/** Runs [body] with a progress that every client of the workspace is shown. */
suspend fun <T> withSharedProgress(title: String, body: suspend CoroutineScope.(SimpleProgressProvider) -> T): T = coroutineScope {
  val provider = SimpleProgressProvider(title)
  try {
    body(provider)
  }
  finally {
    provider.update { it.copy(finished = true) }
  }
}
