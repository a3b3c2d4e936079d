/*
 * Describes a backend as a database entity that carries its controller, the tag label of the roots
 * it serves, the hosts that need it with their restart stamps, and its current smart-mode state.
 * ManagedBackend and BackendState are how the worker tracks, per host, a backend that is running
 * with a handle or that has failed, together with the stamp it was started under.
 */
package fleet.plugins.smartMode.workspace.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId
import fleet.common.smartMode.SmartModeState
import fleet.util.async.Handle
import kotlinx.collections.immutable.PersistentMap
import kotlinx.serialization.builtins.serializer

/**
 * A backend controller with the tag label of the project roots it serves, the hosts that need its backend and its
 * smart mode state.
 */
data class BackendControllerEntity(override val eid: Int) : Entity {
  val controller: BackendController by controllerAttr
  val rootTagLabel: String by rootTagLabelAttr
  /**
   * Each needed host maps to a stamp. A host that newly becomes active gets RestartStamp(0), and
   * raising a host's stamp, as the tests do, restarts its backend.
   */
  val activeHosts: PersistentMap<HostId, RestartStamp> by activeHostsAttr
  val smartModeState: SmartModeState by smartModeStateAttr

  companion object : EntityType<BackendControllerEntity>(BackendControllerEntity::class, ::BackendControllerEntity) {
    /**
     * Transient, so the controller object itself is held on the entity.
     */
    val controllerAttr = requiredTransient<BackendController>("controller")
    val rootTagLabelAttr = requiredValue("rootTagLabel", String.serializer())
    /**
     * Replaced as a whole persistent map on each change, never mutated in place.
     */
    val activeHostsAttr = requiredTransient<PersistentMap<HostId, RestartStamp>>("activeHosts")
    val smartModeStateAttr = requiredTransient<SmartModeState>("smartModeState")
  }
}

data class ManagedBackend(val state: BackendState, val restartStamp: RestartStamp)

sealed class BackendState {
  data class Running(val handle: Handle) : BackendState()
  data object Failed : BackendState()

  /**
   * Returns null for Failed, which lets callers pick out just the handles of running backends.
   */
  fun getMaybeRunning(): Running? = this as? Running
}
