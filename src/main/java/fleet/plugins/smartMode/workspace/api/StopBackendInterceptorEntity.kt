/*
 * Keeps stop-backend interceptors in the database as entities whose optional root tag label is
 * indexed for lookup.
 */
package fleet.plugins.smartMode.workspace.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import kotlinx.serialization.builtins.serializer

/**
 * Holds a [StopBackendInterceptor] together with an optional backend root tag label and a priority.
 */
data class StopBackendInterceptorEntity(override val eid: Int) : Entity {
  val backendRootTagLabel: String? by BackendRootTagLabelAttr
  val interceptor: StopBackendInterceptor by InterceptorAttr
  val priority: Int by PriorityAttr

  companion object : EntityType<StopBackendInterceptorEntity>(StopBackendInterceptorEntity::class, ::StopBackendInterceptorEntity) {
    /**
     * Optional and indexed, so entities can be found by label. When no label is set, the property
     * reads as null.
     */
    val BackendRootTagLabelAttr = optionalValue("backendRootTagLabel", String.serializer(), Indexing.INDEXED)
    /**
     * Stored as a transient value because the interceptor is a function object with no serializer.
     */
    val InterceptorAttr = requiredTransient<StopBackendInterceptor>("interceptor")
    /**
     * Required, so every entity must carry a priority.
     */
    val PriorityAttr = requiredValue("priority", Int.serializer())
  }
}
