package fleet.plugins.smartMode.workspace.api

import com.jetbrains.rhizomedb.exists
import fleet.api.HostId
import fleet.common.WorkspaceEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.isActive
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.multiplatform.shims.AtomicRef
import fleet.util.async.Handle
import fleet.util.async.HandleScope
import fleet.util.async.Resource
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * For each backend controller, runs one backend on each host that needs it while smart mode is on.
 */
suspend fun smartModeWorker() {
  BackendControllerEntity.each().launchOnEach { backendController ->
    val controller = backendController.controller
    val rootTagLabel = backendController.rootTagLabel
    val runningBackends = HashMap<HostId, ManagedBackend>()
    val hostsActive = AtomicRef(0)
    val handleScope = HandleScope(this)
    val watchedHandles = HashSet<Handle>()
    val runBackendsForEveryHost = Resource<Deferred<Unit>>({
      async {
        query { updatedHosts(backendController, WorkspaceEntity.single()) }.matchesFlow().collect { hosts ->
          runBackendsForHosts(hosts.value, runningBackends, rootTagLabel, handleScope, controller, backendController, hostsActive)
          // A backend whose handle ends while it is still the host's one ended by itself: it stays down as Failed.
          runningBackends.values.mapNotNull { it.state.getMaybeRunning()?.handle }.filter { watchedHandles.add(it) }.forEach { handle ->
            launch {
              handle.job.join()
              watchedHandles.remove(handle)
              val entry = runningBackends.entries.find { it.value.state.getMaybeRunning()?.handle === handle }
              if (!handle.job.isCancelled && entry != null) markBackendFailed(runningBackends, entry)
            }
          }
        }
      }
    }, { it.cancelAndJoin() })
    WorkerResourceUse(runBackendsForEveryHost, RequestActiveRootBackends(backendController, rootTagLabel), controller)(this, coroutineContext.job)
  }
}

/**
 * The life of one backend on [hostId]: it returns when the backend ended by itself or could not start.
 */
internal suspend fun backendHandle(controller: BackendController, backendController: BackendControllerEntity, hostId: HostId,
                                   hostsActive: AtomicRef<Int>) {
  try {
    change(SetStateStarting(backendController))
    coroutineScope {
      controller.startBackend(this, hostId)
      hostsActive.updateAndGet { it + 1 }
      try {
        change(SetStateRunning(backendController))
        AwaitShutdownLog({ controller.awaitShutdownSignal(this, hostId) }, hostId, controller)(this)
      }
      finally {
        hostsActive.updateAndGet { it - 1 }
      }
      coroutineContext.cancelChildren()
    }
  }
  catch (e: CancellationException) {
    withContext(NonCancellable) {
      change { if (backendController.exists()) SetStateStopping(backendController)(this) }
    }
    throw e
  }
  catch (e: Exception) {
    SmartModeWorker.logger.error(e) { "backend on host=$hostId for $controller failed" }
  }
}

/**
 * Keeps the controller's active hosts to the hosts of the active project roots of [rootTagLabel]; a host already there
 * keeps its restart stamp.
 */
internal suspend fun requestBackendsForActiveProjectRoots(backendController: BackendControllerEntity, rootTagLabel: String) {
  query {
    SharedProjectRootEntity.all().filter { it.isActive && it.tag.label == rootTagLabel }.mapTo(HashSet()) { it.fileAddress.hostId }
  }.matchesFlow().collect { hosts ->
    change {
      if (backendController.exists()) {
        val activeHosts = backendController.activeHosts
        backendController[BackendControllerEntity.activeHostsAttr] =
          hosts.value.associateWith { activeHosts[it] ?: RestartStamp(0) }.toPersistentMap()
      }
    }
  }
}

/**
 * The interceptors for [rootTagLabel] and those for every label, the highest priority first.
 */
internal fun stopInterceptors(rootTagLabel: String): List<StopBackendInterceptor> =
  StopBackendInterceptorEntity.all()
    .filter { it.backendRootTagLabel == null || it.backendRootTagLabel == rootTagLabel }
    .sortedByDescending { it.priority }
    .map { it.interceptor }
