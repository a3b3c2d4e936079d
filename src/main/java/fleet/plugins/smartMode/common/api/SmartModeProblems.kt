/*
 * Defines the problems that smart mode shows on project roots, each with a string id, a severity
 * and an open map of data such as a title, a category and a descriptor. Callers build that data by
 * chaining the with-helpers on an empty map, then call createOrUpdateSmartModeProblemEntity inside
 * a shared change. That call reuses the root's existing problem with the same id, so repeated
 * reports update a single entity. A problem refers to its root with cascade delete, so it is
 * removed along with the root.
 */
package fleet.plugins.smartMode.common.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.Durable
import fleet.kernel.SharedChangeScope
import fleet.plugins.smartMode.common.impl.createOrUpdateSmartModeProblemEntityImpl
import fleet.util.UID
import fleet.util.openmap.Key
import fleet.util.openmap.SerializableOpenMap
import kotlinx.serialization.builtins.serializer

/** The domain of the keys of a smart-mode problem's data. */
interface SmartModeProblemDomain

enum class SmartModeProblemSeverity { Info, Warning, Error }

/** A problem shown on a project root; a root has at most one problem of each id. */
data class SmartModeProblemEntity(override val eid: Int) : Entity {
  val problemId: String by problemIdAttr
  val root: SharedProjectRootEntity by rootAttr
  val severity: SmartModeProblemSeverity by severityAttr
  val problemData: SerializableOpenMap<SmartModeProblemDomain> by problemDataAttr

  companion object : EntityType<SmartModeProblemEntity>(SmartModeProblemEntity::class, ::SmartModeProblemEntity) {
    val problemIdAttr = requiredValue("problemId", String.serializer())
    /**
     * CASCADE_DELETE_BY makes the problem go away when its root entity is deleted.
     */
    val rootAttr = requiredRef<SharedProjectRootEntity>("root", RefFlags.CASCADE_DELETE_BY)
    /**
     * Severity and data are transient attributes, stored without a serializer, unlike problemId.
     */
    val severityAttr = requiredTransient<SmartModeProblemSeverity>("severity")
    val problemDataAttr = requiredTransient<SerializableOpenMap<SmartModeProblemDomain>>("problemData")
  }
}

val TitleKey = Key<SmartModeProblemDomain, String>("title")
val CategoryKey = Key<SmartModeProblemDomain, String>("category")
val DescriptorKey = Key<SmartModeProblemDomain, String>("descriptor")

/**
 * Each with-helper returns the result of assoc, so calls chain, for example
 * getEmptyProblemData().withTitle("t").withCategory("c").
 */
fun getEmptyProblemData(): SerializableOpenMap<SmartModeProblemDomain> = SerializableOpenMap()
fun SerializableOpenMap<SmartModeProblemDomain>.withTitle(title: String) = assoc(TitleKey, title)
fun SerializableOpenMap<SmartModeProblemDomain>.withCategory(category: String) = assoc(CategoryKey, category)
fun SerializableOpenMap<SmartModeProblemDomain>.withDescriptor(descriptor: String) = assoc(DescriptorKey, descriptor)

fun SharedChangeScope.createOrUpdateSmartModeProblemEntity(problemId: String, root: SharedProjectRootEntity,
                                                           severity: SmartModeProblemSeverity,
                                                           problemData: SerializableOpenMap<SmartModeProblemDomain>) {
  // The impl looks up the problem with this id on the root, creates it if there is none, and then
  // overwrites its severity and data.
  createOrUpdateSmartModeProblemEntityImpl(problemId, root, severity, problemData)
}

/** Deletes the problem [problemId] of the root whose durable id is [rootUid], if there is one. */
fun SharedChangeScope.deleteSmartModeProblemEntity(problemId: String, rootUid: UID) {
  // Roots are found through their durable id. When no entity carries rootUid, the loop does
  // nothing, and only the problems whose problemId matches are deleted.
  entities(Durable.id, rootUid).forEach { root ->
    entities(SmartModeProblemEntity.rootAttr, root as SharedProjectRootEntity).filter { it.problemId == problemId }.forEach { delete(it) }
  }
}
