/*
 * Declares the record of one build import's result for a project root, holding its address, the
 * progress id, the problem id, the severity and the problem data. It is registered through its own
 * provider, so a host must be given ProjectImportProblemEntityTypeProvider before these records
 * can be stored, as example/Main.kt does.
 */
package fleet.plugins.smartMode.workspace.impl

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.api.FileAddress
import fleet.plugins.smartMode.common.api.SmartModeProblemDomain
import fleet.plugins.smartMode.common.api.SmartModeProblemSeverity
import fleet.util.logging.logger
import fleet.util.openmap.SerializableOpenMap
import kotlinx.serialization.builtins.serializer

/**
 * The result of one build import of a project root, mirrored as a smart-mode problem on that root.
 */
data class ProjectImportProblemEntity(override val eid: Int) : Entity {
  val projectRootFileAddress: FileAddress by projectRootFileAddressAttr
  val progressId: String by progressIdAttr
  val problemId: String by problemIdAttr
  val severity: SmartModeProblemSeverity by severityAttr
  val problemData: SerializableOpenMap<SmartModeProblemDomain> by problemDataAttr

  companion object : EntityType<ProjectImportProblemEntity>(ProjectImportProblemEntity::class, ::ProjectImportProblemEntity) {
    val logger = logger<ProjectImportProblemEntity>()

    /**
     * INDEXED rather than UNIQUE, so one root address can have several records, for example one
     * per progress id, and they can be found by address.
     */
    val projectRootFileAddressAttr = requiredValue("projectRootFileAddress", FileAddress.serializer(), Indexing.INDEXED)
    val progressIdAttr = requiredValue("progressId", String.serializer())
    val problemIdAttr = requiredValue("problemId", String.serializer())
    /**
     * Severity and data are transient, like the same fields on SmartModeProblemEntity.
     */
    val severityAttr = requiredTransient<SmartModeProblemSeverity>("severity")
    val problemDataAttr = requiredTransient<SerializableOpenMap<SmartModeProblemDomain>>("problemData")
  }
}

/**
 * Lists only this one entity type.
 */
object ProjectImportProblemEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(
    ProjectImportProblemEntity,
  )
}
