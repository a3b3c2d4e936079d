/*
 * Registers BackendControllerEntity and StopBackendInterceptorEntity as the two entity types of
 * the smart mode worker.
 */
package fleet.plugins.smartMode.workspace.api

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object SmartModeWorkerEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(
    BackendControllerEntity,
    StopBackendInterceptorEntity,
  )
}
