package fleet.plugins.smartMode.workspace.api

import fleet.api.HostId
import fleet.common.withSharedProgress
import fleet.kernel.change
import fleet.multiplatform.shims.AtomicRef
import fleet.util.async.HandleScope
import kotlinx.collections.immutable.PersistentMap

internal suspend fun runBackendsForHosts(hostsAndEnabled: Pair<PersistentMap<HostId, RestartStamp>, Boolean>,
                                        runningBackends: MutableMap<HostId, ManagedBackend>,
                                        rootTagLabel: String,
                                        handleScope: HandleScope,
                                        controller: BackendController,
                                        backendController: BackendControllerEntity,
                                        hostsActive: AtomicRef<Int>
): Boolean {
  val (hosts, enabled) = hostsAndEnabled
  val logger = SmartModeWorker.logger
  if (logger.isInfoEnabled) {
    logger.info("[$controller] smartMode=$enabled hosts=$hosts")
  }
  // Any interceptor returning CANCEL vetoes the stop, and the interceptors after it are not run.
  suspend fun shouldCancel(hostId: HostId, restart: Boolean): Boolean {
    return stopInterceptors(rootTagLabel).any {
      it.run(hostId, rootTagLabel, restart) == StopBackendInterceptorResult.CANCEL
    }
  }

  // Marks hosts as running only on the step from no backends to at least one host.
  if (runningBackends.isEmpty() && hosts.isNotEmpty()) {
    change {
      SetStateRunning(backendController)(this)
    }
  }

  // remove hosts that are not in the active hosts and shutdown their backends, unless an interceptor cancels it.
  val removedHosts = runningBackends.keys.minus(hosts.keys)
  // A vetoed host stays in runningBackends, so its removal is tried again on the next call.
  removedHosts.forEach { hostId ->
    if (!shouldCancel(hostId, false)) {
      runningBackends.remove(hostId)?.state?.getMaybeRunning()?.handle?.shutdownAndWait()
    }
  }

  hosts.forEach { (hostId, currentRestartStamp) ->
    // shutdown backend for a host if restart counter has been bumped
    val backendInfo = runningBackends[hostId]
    // Only a bumped stamp restarts: running stamp 2 with current 3 restarts, while 3 with 3 is
    // skipped.
    if (backendInfo != null && backendInfo.restartStamp.value >= currentRestartStamp.value) {
      // no need to restart this one
      return@forEach
    }
    if (backendInfo != null) {
      // A veto keeps the old backend and its old stamp, so the next call tries again.
      if (shouldCancel(hostId, true)) {
        return@forEach
      }
      if (logger.isInfoEnabled) {
        logger.info("restarting the backend on host=$hostId for $controller")
      }
      withSharedProgress("Smart Mode is restarting...") {
        ShutdownBackendProgress(backendInfo, rootTagLabel)(this, it)
      }
    }
    // start a new backend for a host without one or whose restart stamp has been bumped
    val backendHandle = handleScope.handle { backendHandle(controller, backendController, hostId, hostsActive = hostsActive) }
    runningBackends[hostId] = ManagedBackend(BackendState.Running(handle = backendHandle), currentRestartStamp)
  }

  // This is empty only when no hosts remain and no removal was vetoed.
  if (runningBackends.isEmpty()) {
    // no backend is running: update the controller state according to the smart mode flag
    change {
      SetEnabledState(backendController, enabled)(this)
    }
  }
  return true
}
