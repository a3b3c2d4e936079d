package fleet.plugins.smartMode.workspace.api

import com.jetbrains.rhizomedb.entity

import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedConfiguratorEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.shared

/**
 * Each call creates a new entity, so a repeated configuratorId conflicts with the unique IdAttr.
 */
fun ContributionScope.projectConfigurator(configuratorId: ConfiguratorId, label: String, configurator: ProjectConfigurator) {
  val projectConfigurationEntity = ProjectConfiguratorEntity.new {
    it[ProjectConfiguratorEntity.IdAttr] = configuratorId
    it[ProjectConfiguratorEntity.LabelAttr] = label
    it[ProjectConfiguratorEntity.ConfiguratorAttr] = configurator
  }
  // An existing shared entity is reused as is, so only the first contributor's label and plugin
  // name are kept.
  val sharedEntity = entity(SharedConfiguratorEntity.configuratorIdAttr, configuratorId) ?: shared {
    SharedConfiguratorEntity.new {
      it[SharedConfiguratorEntity.configuratorIdAttr] = configuratorId
      it[SharedConfiguratorEntity.labelAttr] = label
      it[SharedConfiguratorEntity.pluginNameAttr] = contributorScope.pluginName
    }
  }
  // Linked last, once both entities exist.
  projectConfigurationEntity.set(ProjectConfiguratorEntity.SharedConfigurationAttr, sharedEntity)
}
