/*
 * True only when the configurator behind a ProjectConfiguratorEntity declares at least one project
 * file pattern; an empty list gives false.
 */
package fleet.plugins.smartMode.workspace.impl

import fleet.plugins.smartMode.workspace.api.ProjectConfiguratorEntity

internal object ConfiguratorHasProjectFilePatterns : (ProjectConfiguratorEntity) -> Boolean {
  override fun invoke(projectConfigurator: ProjectConfiguratorEntity): Boolean =
    projectConfigurator.configurator.projectFilePatterns.isNotEmpty()
}
