/*
 * Lists ProjectConfiguratorEntity as the single entity type this provider registers.
 */
package fleet.plugins.smartMode.workspace.api

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object ProjectConfiguratorEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(
    ProjectConfiguratorEntity,
  )
}
