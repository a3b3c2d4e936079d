// Stand-in of the host's settings: the host reads each workspace root's settings file into these entities.
package fleet.common.settings

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement

class SettingsKey<T>(val key: String, val default: T, val decode: (JsonElement) -> T)

sealed class SettingsFileLocation {
  /** The settings file of the project folder [file]. */
  data class Project(val file: FileAddress) : SettingsFileLocation()
}

data class FileSettingsEntity(override val eid: Int) : Entity {
  val location: SettingsFileLocation by locationAttr

  companion object : EntityType<FileSettingsEntity>(FileSettingsEntity::class, ::FileSettingsEntity) {
    val locationAttr = requiredTransient<SettingsFileLocation>("location", Indexing.UNIQUE)
  }
}

data class FileSettingsPropertyEntity(override val eid: Int) : Entity {
  val fileEntity: FileSettingsEntity by fileEntityAttr
  val key: String by keyAttr
  val value: JsonElement by valueAttr

  companion object : EntityType<FileSettingsPropertyEntity>(FileSettingsPropertyEntity::class, ::FileSettingsPropertyEntity) {
    val fileEntityAttr = requiredRef<FileSettingsEntity>("fileEntity", RefFlags.CASCADE_DELETE_BY)
    val keyAttr = requiredValue("key", String.serializer(), Indexing.INDEXED)
    val valueAttr = requiredTransient<JsonElement>("value")
  }
}

/** The setting [key] of the project folder [folder]; its default when it is not set or does not decode. */
fun <T> querySettings(key: SettingsKey<T>, folder: FileAddress): T =
  entities(FileSettingsPropertyEntity.keyAttr, key.key)
    .firstOrNull { it.fileEntity.location == SettingsFileLocation.Project(folder) }
    ?.let { runCatching { key.decode(it.value) }.getOrNull() }
    ?: key.default
