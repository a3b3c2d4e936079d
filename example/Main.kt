// The example does the host's part: it starts the stand-in host on a folder, loads the plug-in beside the neighbour
// plug-in, turns smart mode on and prints the project roots, backend states and smart-mode problems as they change.
package example

import fleet.bundles.PluginDescriptor
import fleet.bundles.PluginName
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.plugins.smartMode.common.api.BackendRestartMarkerEntity
import fleet.plugins.smartMode.common.api.SmartModeProblemEntity
import fleet.plugins.smartMode.common.api.TitleKey
import fleet.plugins.smartMode.common.impl.SmartModeCommonEntityTypeProvider
import fleet.plugins.smartMode.protocol.BackendKind
import fleet.plugins.smartMode.workspace.api.BackendControllerEntity
import fleet.plugins.smartMode.workspace.api.ProjectConfiguratorEntityTypeProvider
import fleet.plugins.smartMode.workspace.api.SmartModeWorkerEntityTypeProvider
import fleet.plugins.smartMode.workspace.impl.ProjectImportProblemEntityTypeProvider
import fleet.plugins.smartMode.workspace.impl.ProjectRootConfiguratorWorkerEntityTypeProvider
import fleet.plugins.smartMode.workspace.impl.SmartModeWorkspacePlugin
import fleet.plugins.smartMode.workspace.impl.requirementsMetaKey
import fleet.util.logging.KLoggers
import fleet.util.logging.Level
import host.Host
import host.NeighbourPlugin
import host.StandInBackends
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.nio.file.Path

/**
 * Resolves the folder to watch from the first argument, or the current directory when there is
 * none, as an absolute normalized path.
 */
fun main(args: Array<String>) {
  val folder = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
  // Sets the logger under that class name to DEBUG so its debug messages appear alongside the
  // printed state.
  KLoggers.levels["fleet.plugins.smartMode.workspace.impl.BackendPluginInstaller"] = Level.DEBUG
  // Each provider's entity types are passed to the host at start, so the queries below can read
  // these entities.
  val providers = listOf(ProjectConfiguratorEntityTypeProvider, SmartModeWorkerEntityTypeProvider, ProjectRootConfiguratorWorkerEntityTypeProvider,
                         SmartModeCommonEntityTypeProvider, ProjectImportProblemEntityTypeProvider)
  // The host is closed by use when the block ends, whether it returns or throws.
  Host.start(folder, providers).use { host ->
    val kind = BackendKind("standin")
    // The catalog holds the same id that the requirements below ask for, so that reference can be
    // resolved by these backends.
    val backends = StandInBackends(NeighbourPlugin.IMPORT_ROOT_LABEL, kind, catalog = setOf("example.backend-plugin"))
    // This JSON has the shape of BackendRequirements: "marketplace" is the serial name of the
    // Marketplace reference, so it decodes to one Marketplace("example.backend-plugin").
    val requirements = """{"pluginReferences": [{"type": "marketplace", "id": "example.backend-plugin"}]}"""
    host.runBlocking {
      // Each call launches a collector in the host scope that prints the query's value every time
      // matchesFlow emits it. They are started before any plug-in loads, so the first lines show
      // the state before loading.
      fun show(what: String, read: () -> Any) = host.scope.launch { query(read).matchesFlow().collect { println("$what: ${it.value}") } }
      show("project roots") { SharedProjectRootEntity.all().map { it.fileAddress.path }.sortedBy { it.toString() } }
      show("backend state") { BackendControllerEntity.all().map { it.smartModeState } }
      show("restart markers") { BackendRestartMarkerEntity.all().map { "${it.backendKind.name} restartNeeded=${it.restartNeeded}" } }
      // toSet collapses problems that print identically, and their order does not matter.
      show("problems") { SmartModeProblemEntity.all().map { "${it.root.fileAddress.path} ${it.severity} ${it.problemData[TitleKey]}" }.toSet() }
      // The neighbour's meta puts the requirements under the meta key of this backend kind, which
      // is the key collectBackendRequirements reads with getValue.
      host.load(SmartModeWorkspacePlugin() to PluginDescriptor(PluginName("smart-mode-workspace")),
                NeighbourPlugin(backends) to PluginDescriptor(PluginName("neighbour"), mapOf(kind.requirementsMetaKey() to requirements)))
      host.setSmartMode(true)
      // Waits four seconds so the backend can start, install and possibly restart before the start
      // count is read.
      delay(4000)
      println("backend starts: ${backends.starts.get()}")
      host.setSmartMode(false)
      // A short wait so the collectors print the states that follow turning smart mode off before
      // the host is closed.
      delay(1000)
    }
  }
}
