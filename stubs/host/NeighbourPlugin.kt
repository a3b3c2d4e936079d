// Stand-in of a plug-in that a host would load beside this one: it contributes a project configurator for build
// files and registers a backend controller whose backends are the stand-in backend.
package host

import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.smartMode.SmartModeState
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.Match
import fleet.plugins.smartMode.workspace.api.BackendControllerEntity
import fleet.plugins.smartMode.workspace.api.ProjectConfigurator
import fleet.plugins.smartMode.workspace.api.projectConfigurator
import fleet.util.logging.logger
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import java.util.concurrent.CopyOnWriteArrayList

class NeighbourPlugin(val backends: StandInBackends) : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = Companion
  val configurator = BuildFileConfigurator()

  override fun ContributionScope.load(pluginScope: PluginScope) {
    projectConfigurator(CONFIGURATOR_ID, backends.rootTagLabel, configurator)
    BackendControllerEntity.new {
      it[BackendControllerEntity.controllerAttr] = backends
      it[BackendControllerEntity.rootTagLabelAttr] = backends.rootTagLabel
      it[BackendControllerEntity.activeHostsAttr] = persistentMapOf()
      it[BackendControllerEntity.smartModeStateAttr] = SmartModeState.OFF
    }
  }

  /** The folder of each build file found is a project directory. */
  class BuildFileConfigurator : ProjectConfigurator {
    val served = CopyOnWriteArrayList<FileAddress>()
    override val projectFilePatterns = listOf("/" + StandInBackends.BUILD_FILE)

    override fun watchProjectDirectories(files: Set<FileAddress>, workspaceRoot: SharedWorkspaceRootEntity): Flow<Match<Set<FileAddress>>> =
      flowOf(Match.of(files.mapTo(HashSet()) { it.parent }))

    override suspend fun prepareBackendForProjectRoot(root: SharedProjectRootEntity) {
      logger.debug { "preparing the backend for ${root.fileAddress}" }
    }

    override suspend fun serveProjectRoot(root: SharedProjectRootEntity) {
      served += root.fileAddress
      logger.info { "serving project root ${root.fileAddress}" }
    }
  }

  companion object : Plugin.Key<Unit> {
    const val CONFIGURATOR_ID = "build-json"

    /** The tag label whose roots the import-problems worker of the plug-in watches. */
    const val IMPORT_ROOT_LABEL = "intellij"
    private val logger = logger<NeighbourPlugin>()
  }
}
