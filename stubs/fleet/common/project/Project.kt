// Stand-in of the host's project meta: records that configurators keep on a project root.
package fleet.common.project

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import fleet.common.fs.SharedProjectRootEntity
import kotlinx.serialization.builtins.serializer

data class ProjectRootMetaEntity(override val eid: Int) : Entity {
  val root: SharedProjectRootEntity by rootAttr
  val configuratorId: String by configuratorIdAttr

  companion object : EntityType<ProjectRootMetaEntity>(ProjectRootMetaEntity::class, ::ProjectRootMetaEntity) {
    val rootAttr = requiredRef<SharedProjectRootEntity>("root", RefFlags.CASCADE_DELETE_BY)
    val configuratorIdAttr = requiredValue("configuratorId", String.serializer())
  }
}

fun SharedProjectRootEntity.getMeta(): Set<ProjectRootMetaEntity> = entities(ProjectRootMetaEntity.rootAttr, this)
