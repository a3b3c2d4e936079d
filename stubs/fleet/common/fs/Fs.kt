// Stand-in of the host's file system model: workspace roots, project roots, configurators and the batch file watcher.
package fleet.common.fs

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.startsWith
import fleet.bundles.PluginName
import fleet.common.settings.SettingsKey
import fleet.kernel.shared
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

typealias ConfiguratorId = String

/** A file path suffix that the batch file watcher looks for. */
typealias Pattern = String

@Serializable
data class Tag(val label: String, val address: FileAddress)

data class SharedWorkspaceRootEntity(override val eid: Int) : Entity {
  val dirAddress: FileAddress by dirAddressAttr

  companion object : EntityType<SharedWorkspaceRootEntity>(SharedWorkspaceRootEntity::class, ::SharedWorkspaceRootEntity) {
    val dirAddressAttr = requiredValue("dirAddress", FileAddress.serializer(), Indexing.UNIQUE)
  }
}

data class SharedProjectRootEntity(override val eid: Int) : Entity {
  val tag: Tag by tagAttr
  val fileAddress: FileAddress by fileAddressAttr
  val configurators: Set<ConfiguratorId> by configuratorsAttr
  val active: Boolean by activeAttr

  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class, ::SharedProjectRootEntity) {
    val tagAttr = requiredValue("tag", Tag.serializer(), Indexing.UNIQUE)
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer(), Indexing.INDEXED)
    val configuratorsAttr = manyValues("configurators", String.serializer(), Indexing.INDEXED)
    val activeAttr = requiredValue("active", Boolean.serializer())
    val workspaceRootAttr = requiredRef<SharedWorkspaceRootEntity>("workspaceRoot", RefFlags.CASCADE_DELETE_BY)
  }
}

val SharedProjectRootEntity.isActive: Boolean get() = active

data class SharedConfiguratorEntity(override val eid: Int) : Entity {
  companion object : EntityType<SharedConfiguratorEntity>(SharedConfiguratorEntity::class, ::SharedConfiguratorEntity) {
    val configuratorIdAttr = requiredValue("configuratorId", String.serializer(), Indexing.UNIQUE)
    val labelAttr = requiredValue("label", String.serializer())
    val pluginNameAttr = requiredValue("pluginName", PluginName.serializer())
  }
}

/** Makes an active project root of [label] at [directory], listing [configuratorId], in the shared part. */
fun ChangeScope.markProjectRoot(workspaceRoot: SharedWorkspaceRootEntity, directory: FileAddress, label: String,
                                configuratorId: ConfiguratorId): SharedProjectRootEntity = shared {
  SharedProjectRootEntity.new {
    it[SharedProjectRootEntity.tagAttr] = Tag(label, directory)
    it[SharedProjectRootEntity.fileAddressAttr] = directory
    it[SharedProjectRootEntity.activeAttr] = true
    it[SharedProjectRootEntity.workspaceRootAttr] = workspaceRoot
  }.also { add(it, SharedProjectRootEntity.configuratorsAttr, configuratorId) }
}

fun lookupProjectRoot(address: FileAddress, label: String): SharedProjectRootEntity? =
  entity(SharedProjectRootEntity.tagAttr, Tag(label, address))

/** The deepest workspace root that holds this address. */
fun FileAddress.findWorkspaceRootEntity(): SharedWorkspaceRootEntity? =
  SharedWorkspaceRootEntity.all().filter { startsWith(it.dirAddress) }.maxByOrNull { it.dirAddress.path.components.size }

interface BatchFsWatcherCallback {
  suspend fun onBatchUpdate(changedFiles: Set<FileAddress>, newFiles: Set<FileAddress>)
}

data class BatchFsWatcherEntity(override val eid: Int) : Entity {
  val filePathSuffix: List<Pattern> by filePathSuffixAttr
  val sharedWorkspaceRootEntity: SharedWorkspaceRootEntity by sharedWorkspaceRootEntityAttr
  val callback: BatchFsWatcherCallback by callbackAttr

  companion object : EntityType<BatchFsWatcherEntity>(BatchFsWatcherEntity::class, ::BatchFsWatcherEntity) {
    val filePathSuffixAttr = requiredTransient<List<Pattern>>("filePathSuffix")
    val sharedWorkspaceRootEntityAttr = requiredRef<SharedWorkspaceRootEntity>("sharedWorkspaceRoot", RefFlags.CASCADE_DELETE_BY)
    val callbackAttr = requiredTransient<BatchFsWatcherCallback>("callback")
  }
}

/** A glob of path segments: `**` stands for any path, `*` and `?` for characters within one segment. */
class Glob(glob: String) {
  private val segments = glob.split('/').filter { it.isNotEmpty() }.map { segment ->
    if (segment == "**") ".*"
    else segment.split('*').joinToString("[^/]*") { part -> part.split('?').joinToString("[^/]") { Regex.escape(it) } }
  }

  /** The glob as a regular expression over a path joined by [separator]. */
  fun joinToString(separator: Char): String = segments.joinToString(Regex.escape(separator.toString()))
}

val ignoredProjectGlobs = SettingsKey("ignoredProjectGlobs", emptyList()) { value -> value.jsonArray.map { Glob(it.jsonPrimitive.content) } }
