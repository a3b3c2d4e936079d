/*
 * Runs background workers that react to backends. One launches per controller entity and logs how
 * long startup took. The others launch per BackendEventsApi service: one logs the exceptions it
 * reports, one keeps AutoImportEntity records for the service's host in step with the auto-import
 * states it reports, and one hands each finished import to the success or problem registration.
 * Every worker collects a flow for as long as its launched coroutine lives.
 */
package fleet.plugins.smartMode.workspace.impl

import com.jetbrains.rhizomedb.entity
import fleet.common.smartMode.SmartModeState
import fleet.common.topology.each
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.kernel.shared
import fleet.plugins.smartMode.common.impl.AutoImportEntity
import fleet.plugins.smartMode.protocol.BackendEventsApi
import fleet.plugins.smartMode.workspace.api.BackendControllerEntity
import fleet.util.logging.logger
import kotlin.time.TimeSource

private object BackendWorkers {
  val logger = logger<BackendWorkers>()
}

/**
 * Logs how long each controller's backend took from STARTING to RUNNING.
 */
suspend fun smartModePerformanceWorker() {
  BackendControllerEntity.each().launchOnEach { backendController ->
    var startedAt: TimeSource.Monotonic.ValueTimeMark? = null
    // The mark is set on STARTING and read on RUNNING, and any state other than STARTING clears
    // it. So STARTING at t followed by RUNNING at t+1.2s logs 1.2s, while a second RUNNING with no
    // new STARTING logs nothing.
    query { backendController.smartModeState }.matchesFlow().collect { state ->
      when (state.value) {
        SmartModeState.STARTING -> startedAt = TimeSource.Monotonic.markNow()
        SmartModeState.RUNNING -> startedAt?.let { BackendWorkers.logger.info { "${backendController.controller} started in ${it.elapsedNow()}" } }
        else -> {}
      }
      if (state.value != SmartModeState.STARTING) startedAt = null
    }
  }
}

/**
 * Logs as an error each exception that a running backend reports.
 */
suspend fun backendExceptionsPropagationWorker() {
  each(BackendEventsApi).launchOnEach { service ->
    service.api.exceptions.collect { e ->
      BackendWorkers.logger.error(e) { "backend on host=${service.provider.endpoint.runningOnHostId} reported an exception" }
    }
  }
}

/**
 * Keeps an auto-import record for each project root in step with what the backend on its host reports.
 */
suspend fun backendAutoImportUpdating() {
  each(BackendEventsApi).launchOnEach { service ->
    val hostId = service.provider.endpoint.runningOnHostId
    service.api.autoImportStates.collect { states ->
      change {
        shared {
          // Deletes this host's records for roots absent from the latest report and leaves records
          // of other hosts alone.
          AutoImportEntity.all().filter { it.projectRootFileAddress.hostId == hostId && it.projectRootFileAddress !in states }.forEach { delete(it) }
          states.forEach { (address, state) ->
            val autoImport = entity(AutoImportEntity.projectRootFileAddressAttr, address) ?: AutoImportEntity.new {
              it[AutoImportEntity.projectRootFileAddressAttr] = address
              it[AutoImportEntity.hasPendingChangesAttr] = state.hasPendingChanges
            }
            autoImport[AutoImportEntity.hasPendingChangesAttr] = state.hasPendingChanges
            // A null build system id keeps any id stored earlier instead of clearing it.
            state.buildSystemId?.let { autoImport[AutoImportEntity.buildSystemIdAttr] = it }
          }
        }
      }
    }
  }
}

/**
 * Registers each import that a backend reports finished as a success or a problem.
 */
suspend fun backendProgressUpdating() {
  // A failed import goes to the problem registration and any other goes to the success
  // registration.
  each(BackendEventsApi).launchOnEach { service ->
    service.api.finishedImports.collect { import ->
      if (import.failed) registerProjectImportProblem(import.progress) else registerSuccessfulProjectImport(import.progress)
    }
  }
}
