package fleet.plugins.smartMode.protocol

import fleet.api.BuildProgressDescriptor
import fleet.api.FileAddress
import fleet.common.topology.ServiceKey
import kotlinx.coroutines.flow.Flow

data class AutoImportState(val buildSystemId: String?, val hasPendingChanges: Boolean)

data class FinishedImport(val progress: BuildProgressDescriptor, val failed: Boolean)

/** What a running backend reports of its work. */
interface BackendEventsApi {
  /** The auto-import state of each project root the backend imports. */
  val autoImportStates: Flow<Map<FileAddress, AutoImportState>>

  /** Each build import the backend has finished. */
  val finishedImports: Flow<FinishedImport>

  /** The exceptions that the backend's own work threw. */
  val exceptions: Flow<Throwable>

  companion object : ServiceKey<BackendEventsApi>
}
