/*
 * Runs the first worker step by delegating to a single suspend call with no arguments.
 */
package fleet.plugins.smartMode.workspace.impl

internal suspend fun projectConfiguratorWorkerStep1() {
  createWatcherEntitiesForEachProjectConfigurator2SharedWorkspaceRootPair()
}
