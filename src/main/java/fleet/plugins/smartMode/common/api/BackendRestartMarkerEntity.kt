package fleet.plugins.smartMode.common.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.api.HostId
import fleet.plugins.smartMode.protocol.BackendKind
import kotlinx.serialization.builtins.serializer

/** Asks for a restart of the backend of one kind on one host, so that the plug-ins installed on it load. */
data class BackendRestartMarkerEntity(override val eid: Int) : Entity {
  val backendKind: BackendKind by backendKindAttr
  val hostId: HostId by hostIdAttr
  val restartNeeded: Boolean? by restartNeededAttr
  val restartRequested: Boolean? by restartRequestedAttr

  companion object : EntityType<BackendRestartMarkerEntity>(BackendRestartMarkerEntity::class, ::BackendRestartMarkerEntity) {
    val backendKindAttr = requiredValue("backendKind", BackendKind.serializer(), Indexing.INDEXED)
    val hostIdAttr = requiredValue("hostId", HostId.serializer())
    val restartNeededAttr = optionalValue("restartNeeded", Boolean.serializer())
    val restartRequestedAttr = optionalValue("restartRequested", Boolean.serializer())
  }
}
