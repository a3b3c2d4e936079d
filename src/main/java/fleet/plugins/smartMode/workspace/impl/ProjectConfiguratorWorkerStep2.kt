/*
 * Second worker step for one ProjectConfiguratorEntity, delegating entirely to a single suspend
 * call that receives it.
 */
package fleet.plugins.smartMode.workspace.impl

import fleet.plugins.smartMode.workspace.api.ProjectConfiguratorEntity

internal suspend fun projectConfiguratorWorkerStep2(projectConfigurator: ProjectConfiguratorEntity) {
  queryProjectDirectoriesFromConfiguratorAndSettingsAndMarkThemAsProjectRoots(projectConfigurator)
}
