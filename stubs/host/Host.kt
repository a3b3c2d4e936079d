// Stand-in of the host program that loads the plug-in: it starts the store on one thread, keeps a workspace root,
// loads plug-ins and runs their workers, watches build files on disk and reads each workspace root's settings file.
package host

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.bundles.PluginDescriptor
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.WorkspaceEntity
import fleet.common.WorkspaceScope
import fleet.common.fs.BatchFsWatcherEntity
import fleet.common.fs.SharedConfiguratorEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.project.ProjectRootMetaEntity
import fleet.common.settings.FileSettingsEntity
import fleet.common.settings.FileSettingsPropertyEntity
import fleet.common.settings.SettingsFileLocation
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.change
import fleet.kernel.plugins.AppliedPluginsConfig
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.ContributorScope
import fleet.kernel.plugins.LoadedPluginEntity
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.shared
import fleet.util.logging.logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText

class Host private constructor(val hostId: HostId) : AutoCloseable {
  private val logger = logger<Host>()
  private val executor = Executors.newSingleThreadExecutor { Thread(it, "host").apply { isDaemon = true } }
  val dispatcher = executor.asCoroutineDispatcher()
  val scope = CoroutineScope(dispatcher + SupervisorJob() + CoroutineExceptionHandler { context, e ->
    logger.error(e) { "${context[CoroutineName]?.name ?: "a coroutine"} failed" }
  })

  /** Runs [body] on the host's thread and waits for it. */
  fun <T> runBlocking(body: suspend CoroutineScope.() -> T): T = kotlinx.coroutines.runBlocking(dispatcher, body)

  suspend fun addWorkspaceRoot(dir: Path, hostId: HostId = this.hostId): SharedWorkspaceRootEntity = change {
    shared { SharedWorkspaceRootEntity.new { it[SharedWorkspaceRootEntity.dirAddressAttr] = FileAddress.of(hostId, dir) } }
  }

  suspend fun setSmartMode(enabled: Boolean) = change { WorkspaceEntity.single()[WorkspaceEntity.smartModeEnabledAttr] = enabled }

  /** Loads each plug-in in a change of its own and starts its workers; then every plug-in of the start is applied. */
  suspend fun load(vararg plugins: Pair<Plugin<*>, PluginDescriptor>) = withContext(dispatcher) {
    for ((plugin, descriptor) in plugins) {
      val pluginScope = PluginScope(descriptor.name, CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job)))
      val contribution = ContributionScope(ContributorScope(descriptor.name))
      val error = try {
        Db.transact(contribution) { with(plugin) { load(pluginScope) } }
        null
      }
      catch (e: Exception) {
        logger.error(e) { "plug-in ${descriptor.name.name} failed to load" }
        e.toString()
      }
      change {
        shared {
          LoadedPluginEntity.new {
            it[LoadedPluginEntity.nameAttr] = descriptor.name
            it[LoadedPluginEntity.pluginAttr] = descriptor
            if (error != null) it[LoadedPluginEntity.errorAttr] = error
          }
        }
      }
      if (error == null) {
        contribution.workers.forEach { (name, body) -> pluginScope.coroutineScope.launch(CoroutineName(name), block = body) }
        logger.info { "plug-in ${descriptor.name.name} loaded" }
      }
    }
    change {
      shared {
        AppliedPluginsConfig.singleOrNull()?.let { delete(it) }
        AppliedPluginsConfig.new { it[AppliedPluginsConfig.pluginsConfigAttr] = ResolvedPluginsConfig(LoadedPluginEntity.all().mapTo(HashSet()) { it.name }) }
      }
    }
  }

  /** Scans the watcher's workspace root for files whose path ends with one of its patterns, and reports each new set. */
  private suspend fun watchFiles(watcher: BatchFsWatcherEntity) {
    val root = watcher.sharedWorkspaceRootEntity.dirAddress
    val patterns = watcher.filePathSuffix
    val callback = watcher.callback
    var last: Set<FileAddress>? = null
    while (true) {
      val found = withContext(Dispatchers.IO) {
        runCatching {
          Files.walk(root.toNioPath()).use { files ->
            files.filter { file -> file.isRegularFile() && patterns.any { file.toString().endsWith(it) } }
              .map { FileAddress.of(root.hostId, it) }.toList().toSet()
          }
        }.getOrNull()
      }
      if (found != null && found != last) {
        val before = last.orEmpty()
        last = found
        callback.onBatchUpdate((found - before) + (before - found), found)
      }
      delay(POLL_MILLIS)
    }
  }

  /** Reads the workspace root's settings file into the settings entities whenever it changes. */
  private suspend fun readSettings(root: SharedWorkspaceRootEntity) {
    val dir = root.dirAddress
    val location = SettingsFileLocation.Project(dir)
    var last: String? = ""
    while (true) {
      val text = withContext(Dispatchers.IO) { runCatching { dir.toNioPath().resolve(SETTINGS_FILE).readText() }.getOrNull() }
      if (text != last) {
        last = text
        val values = text?.let {
          runCatching { Json.parseToJsonElement(it).jsonObject }.onFailure { logger.warn { "$SETTINGS_FILE of $dir does not parse: $it" } }.getOrNull()
        }.orEmpty()
        change {
          shared {
            entity(FileSettingsEntity.locationAttr, location)?.let { delete(it) }
            val file = FileSettingsEntity.new { it[FileSettingsEntity.locationAttr] = location }
            values.forEach { (key, value) ->
              FileSettingsPropertyEntity.new {
                it[FileSettingsPropertyEntity.fileEntityAttr] = file
                it[FileSettingsPropertyEntity.keyAttr] = key
                it[FileSettingsPropertyEntity.valueAttr] = value
              }
            }
          }
        }
      }
      delay(POLL_MILLIS)
    }
  }

  /** Cancels the host's coroutines and waits for them to end, so that none writes into the store of a later start. */
  override fun close() {
    scope.cancel()
    kotlinx.coroutines.runBlocking { withTimeoutOrNull(5_000) { scope.coroutineContext.job.join() } }
    executor.shutdown()
  }

  companion object {
    const val POLL_MILLIS = 50L
    const val SETTINGS_FILE = "settings.json"
    private val hostTypes = listOf(
      WorkspaceEntity, SharedWorkspaceRootEntity, SharedProjectRootEntity, SharedConfiguratorEntity, BatchFsWatcherEntity,
      FileSettingsEntity, FileSettingsPropertyEntity, ProjectRootMetaEntity, ServiceProviderEntity, LoadedPluginEntity, AppliedPluginsConfig,
    )

    /** Starts a host with smart mode off and [workspaceDir] as its workspace root; the providers' types join the store first. */
    fun start(workspaceDir: Path, providers: List<EntityTypeProvider>, hostId: HostId = HostId("local")): Host {
      val host = Host(hostId)
      Db.reset(host.dispatcher)
      Db.register(hostTypes + providers.flatMap { it.getEntityTypes() })
      WorkspaceScope.pluginScope = PluginScope(fleet.bundles.PluginName("workspace"), host.scope)
      host.runBlocking {
        change { shared { WorkspaceEntity.new { it[WorkspaceEntity.smartModeEnabledAttr] = false } } }
        host.addWorkspaceRoot(workspaceDir)
      }
      host.scope.launch(CoroutineName("file watcher")) { BatchFsWatcherEntity.each().launchOnEach { host.watchFiles(it) } }
      host.scope.launch(CoroutineName("settings")) { SharedWorkspaceRootEntity.each().launchOnEach { host.readSettings(it) } }
      return host
    }
  }
}
