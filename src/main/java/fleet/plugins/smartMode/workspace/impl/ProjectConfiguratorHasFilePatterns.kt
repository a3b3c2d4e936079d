/*
 * True only when the configurator declares at least one project file pattern, so an empty pattern
 * list yields false.
 */
package fleet.plugins.smartMode.workspace.impl

import fleet.plugins.smartMode.workspace.api.ProjectConfiguratorEntity

internal object ProjectConfiguratorHasFilePatterns : (ProjectConfiguratorEntity) -> Boolean {
  override fun invoke(projectConfigurator: ProjectConfiguratorEntity): Boolean =
    projectConfigurator.configurator.projectFilePatterns.isNotEmpty()
}
