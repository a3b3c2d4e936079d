/*
 * Supplies ProjectRootWatcherEntity as the single entity type this provider contributes to the
 * database.
 */
package fleet.plugins.smartMode.workspace.impl

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object ProjectRootConfiguratorWorkerEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> {
    return listOf(
      ProjectRootWatcherEntity,
    )
  }
}
