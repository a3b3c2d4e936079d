package fleet.plugins.smartMode.workspace

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.bundles.PluginDescriptor
import fleet.bundles.PluginName
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.plugins.Plugin
import fleet.kernel.rete.first
import fleet.kernel.rete.query
import fleet.plugins.smartMode.common.impl.SmartModeCommonEntityTypeProvider
import fleet.plugins.smartMode.protocol.BackendKind
import fleet.plugins.smartMode.workspace.api.ProjectConfiguratorEntityTypeProvider
import fleet.plugins.smartMode.workspace.api.SmartModeWorkerEntityTypeProvider
import fleet.plugins.smartMode.workspace.impl.ProjectImportProblemEntityTypeProvider
import fleet.plugins.smartMode.workspace.impl.ProjectRootConfiguratorWorkerEntityTypeProvider
import fleet.plugins.smartMode.workspace.impl.SmartModeWorkspacePlugin
import host.Host
import host.NeighbourPlugin
import host.StandInBackends
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText

/** A stand-in host on a temporary workspace root, with the plug-in and the neighbour plug-in to load. */
class TestWorkspace(private val meta: Map<String, String> = emptyMap()) : AutoCloseable {
  /**
   * A new directory per instance; close deletes it.
   */
  val dir: Path = createTempDirectory("workspace")
  val local = HostId("local")
  val kind = BackendKind("standin")
  val backends = StandInBackends(NeighbourPlugin.IMPORT_ROOT_LABEL, kind, catalog = setOf("known"))
  val neighbour = NeighbourPlugin(backends)
  /**
   * The host starts here with the entity types, but plug-ins start only in load(). Files written
   * before that are already on disk when the plug-ins start.
   */
  val host = Host.start(dir, listOf(ProjectConfiguratorEntityTypeProvider, SmartModeWorkerEntityTypeProvider,
                                    ProjectRootConfiguratorWorkerEntityTypeProvider, SmartModeCommonEntityTypeProvider,
                                    ProjectImportProblemEntityTypeProvider))

  /**
   * Creates missing parent directories and overwrites any existing file. The default content "{}"
   * is an empty JSON object.
   */
  fun write(path: String, text: String = "{}") = dir.resolve(path).apply { parent.createDirectories() }.writeText(text)
  fun address(path: String): FileAddress = FileAddress.of(local, dir.resolve(path))
  /**
   * Paths are relative to dir, so a root at dir itself gives "" and a root at <dir>/a/b gives
   * "a/b".
   */
  fun roots(): Set<String> = SharedProjectRootEntity.all().mapTo(HashSet()) { dir.relativize(it.fileAddress.toNioPath()).toString() }

  /**
   * The 20 s timeout turns any wait that never ends into a TimeoutCancellationException that fails
   * the test.
   */
  fun run(body: suspend CoroutineScope.() -> Unit) = host.runBlocking { withTimeout(20_000) { body() } }

  /**
   * The constructor's meta goes only to the neighbour plug-in's descriptor. Extra plug-ins are
   * listed after the two fixed ones.
   */
  suspend fun load(vararg others: Pair<Plugin<*>, PluginDescriptor>) =
    host.load(SmartModeWorkspacePlugin() to PluginDescriptor(PluginName("smart-mode")),
              neighbour to PluginDescriptor(PluginName("neighbour"), meta), *others)

  /** Waits until what [read] reads from the store holds [p]. */
  suspend fun <T> await(read: () -> T, p: (T) -> Boolean) {
    query(read).first(p)
  }

  /** Waits until [p] holds of what the store does not hold. */
  suspend fun until(p: () -> Boolean) {
    // Polls every 20 ms with no limit of its own, relying on the timeout of run.
    while (!p()) delay(20)
  }

  override fun close() {
    // The host closes before the directory is removed. deleteRecursively reports a failure by
    // returning false, not by throwing.
    host.close()
    dir.toFile().deleteRecursively()
  }
}
