/*
 * Holds the shared parts of smart mode: adhoc configurator markers on project roots, the
 * toolchains setting, per-root auto-import records, the ids of import problems, and the
 * implementation that creates or updates a root's problem.
 * markSharedProjectRootConfiguratorAsAdhoc lists a configurator on a root and records one marker
 * for it, and isAdhocConfiguratorId reads those markers back. getBackendKind reads a service's
 * backend kind from its endpoint attribute. SmartModeCommonEntityTypeProvider registers the four
 * entity types that these functions and other files read and write.
 */
package fleet.plugins.smartMode.common.impl

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.api.FileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.SettingsKey
import fleet.common.topology.Service
import fleet.kernel.SharedChangeScope
import fleet.kernel.shared
import fleet.plugins.smartMode.common.api.BackendRestartMarkerEntity
import fleet.plugins.smartMode.common.api.SmartModeProblemDomain
import fleet.plugins.smartMode.common.api.SmartModeProblemEntity
import fleet.plugins.smartMode.common.api.SmartModeProblemSeverity
import fleet.plugins.smartMode.protocol.BackendKind
import fleet.plugins.smartMode.protocol.BackendPluginsApi
import fleet.util.openmap.Key
import fleet.util.openmap.SerializableOpenMap
import fleet.util.serialization.lenientJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/** Marks a configurator of a project root as adhoc: the root keeps it though no scan reports it. */
data class AdhocSharedProjectRootMarkerEntity(override val eid: Int) : Entity {
  val sharedProjectRootEntity: SharedProjectRootEntity by sharedProjectRootEntityAttr
  val configuratorId: ConfiguratorId by configuratorIdAttr

  companion object : EntityType<AdhocSharedProjectRootMarkerEntity>(AdhocSharedProjectRootMarkerEntity::class, ::AdhocSharedProjectRootMarkerEntity) {
    /**
     * A marker is deleted together with the root it points to.
     */
    val sharedProjectRootEntityAttr = requiredRef<SharedProjectRootEntity>("sharedProjectRoot", RefFlags.CASCADE_DELETE_BY)
    val configuratorIdAttr = requiredValue("configuratorId", String.serializer())
  }
}

/**
 * Scans only the markers that point to this root and matches on configurator id.
 */
fun SharedProjectRootEntity.isAdhocConfiguratorId(configuratorId: ConfiguratorId): Boolean =
  entities(AdhocSharedProjectRootMarkerEntity.sharedProjectRootEntityAttr, this).any { it.configuratorId == configuratorId }

/** Lists [configuratorId] on [root] and marks it adhoc there. */
fun ChangeScope.markSharedProjectRootConfiguratorAsAdhoc(root: SharedProjectRootEntity, configuratorId: ConfiguratorId) {
  // The whole change runs in the shared scope, so the configurator and its marker are written
  // together.
  shared {
    add(root, SharedProjectRootEntity.configuratorsAttr, configuratorId)
    // The check keeps a root at one marker per configurator when the same configurator is marked
    // more than once.
    if (!root.isAdhocConfiguratorId(configuratorId)) {
      AdhocSharedProjectRootMarkerEntity.new {
        it[AdhocSharedProjectRootMarkerEntity.sharedProjectRootEntityAttr] = root
        it[AdhocSharedProjectRootMarkerEntity.configuratorIdAttr] = configuratorId
      }
    }
  }
}

/** A record of the toolchains setting: a configurator and the folder of a project root, relative to the settings' folder. */
@Serializable
data class ProjectSettings(val name: ConfiguratorId, val path: String? = null)

/**
 * Defaults to an empty list and decodes leniently. For example, [{"name":"gradle","path":"sub"}]
 * yields ProjectSettings("gradle", "sub"), and a record without a path gets null.
 */
val toolchainsSettings = SettingsKey("toolchains", emptyList()) { lenientJson.decodeFromJsonElement(ListSerializer(ProjectSettings.serializer()), it) }

/** The auto-import state of one project root, as its backend reports it. */
data class AutoImportEntity(override val eid: Int) : Entity {
  val projectRootFileAddress: FileAddress by projectRootFileAddressAttr
  val hasPendingChanges: Boolean by hasPendingChangesAttr
  val buildSystemId: String? by buildSystemIdAttr

  companion object : EntityType<AutoImportEntity>(AutoImportEntity::class, ::AutoImportEntity) {
    /**
     * The UNIQUE index lets a lookup by address return at most one record, which the auto-import
     * worker relies on to update in place.
     */
    val projectRootFileAddressAttr = requiredValue("projectRootFileAddress", FileAddress.serializer(), Indexing.UNIQUE)
    val hasPendingChangesAttr = requiredValue("hasPendingChanges", Boolean.serializer())
    val buildSystemIdAttr = optionalValue("buildSystemId", String.serializer())
  }
}

/**
 * These ids are what the problem functions match on, so a root holds at most one problem of each.
 */
const val failedImportSmartModeProblem = "failedImport"
const val importingRequiredSmartModeProblem = "importingRequired"
const val importingSucceedSmartModeInfo = "importingSucceed"

val OutputIdKey = Key<SmartModeProblemDomain, String>("outputId")

fun SerializableOpenMap<SmartModeProblemDomain>.withOutputId(outputId: String) = assoc(OutputIdKey, outputId)

fun SharedChangeScope.createOrUpdateSmartModeProblemEntityImpl(problemId: String, root: SharedProjectRootEntity,
                                                               severity: SmartModeProblemSeverity,
                                                               problemData: SerializableOpenMap<SmartModeProblemDomain>): SmartModeProblemEntity {
  // If the root already has a problem with this id, it is reused. Otherwise a new one is created
  // with all four required attributes set.
  val problem = entities(SmartModeProblemEntity.rootAttr, root).firstOrNull { it.problemId == problemId }
                ?: SmartModeProblemEntity.new {
                  it[SmartModeProblemEntity.problemIdAttr] = problemId
                  it[SmartModeProblemEntity.rootAttr] = root
                  it[SmartModeProblemEntity.severityAttr] = severity
                  it[SmartModeProblemEntity.problemDataAttr] = problemData
                }
  // The writes also run on a fresh entity, where they change nothing. An existing problem takes
  // the latest severity and data.
  problem[SmartModeProblemEntity.severityAttr] = severity
  problem[SmartModeProblemEntity.problemDataAttr] = problemData
  return problem
}

/**
 * Returns null when the provider's endpoint has no backendKind attribute.
 */
fun Service<BackendPluginsApi>.getBackendKind(): BackendKind? =
  provider.endpoint.attributes[BackendKind.ENDPOINT_ATTRIBUTE]?.let(::BackendKind)

/**
 * The list has four types, and example/Main.kt passes this provider to the host.
 */
object SmartModeCommonEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(
    AdhocSharedProjectRootMarkerEntity,
    AutoImportEntity,
    BackendRestartMarkerEntity,
    SmartModeProblemEntity,
  )
}
