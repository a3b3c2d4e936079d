/*
 * Stores each registered project configurator as a database entity keyed by a ConfiguratorId, so
 * callers can look up its label and configurator by id. projectConfigurator creates it and then
 * links it to a shared configurator record.
 */
package fleet.plugins.smartMode.workspace.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity

import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedConfiguratorEntity

import kotlinx.serialization.builtins.serializer

data class ProjectConfiguratorEntity(override val eid: Int) : Entity {
  val label: String by LabelAttr
  val id: ConfiguratorId by IdAttr
  val configurator: ProjectConfigurator by ConfiguratorAttr

  companion object : EntityType<ProjectConfiguratorEntity>(ProjectConfiguratorEntity::class, ::ProjectConfiguratorEntity) {
    /**
     * Unique indexing lets byId match at most one entity for a given id.
     */
    internal val IdAttr = requiredValue("id", ConfiguratorId.serializer(), Indexing.UNIQUE)

    internal val LabelAttr = requiredValue("label", String.serializer())

    /**
     * The configurator object is held as a transient value, with no serializer.
     */
    internal val ConfiguratorAttr = requiredTransient<ProjectConfigurator>("configurator")

    internal val SharedConfigurationAttr = optionalRef<SharedConfiguratorEntity>("sharedConfiguration", RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY)

    /**
     * Returns null when no entity carries this id.
     */
    fun byId(configuratorId: ConfiguratorId): ProjectConfiguratorEntity? =
      entity(IdAttr, configuratorId)
  }
}
