// Stand-in of a smart-mode backend: on its host it offers the plug-ins service and reports the imports of its
// project roots' build files; the plug-ins installed on a host and kind load when a backend starts there.
package host

import com.jetbrains.rhizomedb.Entity
import fleet.api.BuildProgressDescriptor
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.RpcResult
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Endpoint
import fleet.common.topology.ServiceKey
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.shared
import fleet.plugins.smartMode.backendPluginDescriptor.BackendPluginReference
import fleet.plugins.smartMode.protocol.AutoImportState
import fleet.plugins.smartMode.protocol.BackendEventsApi
import fleet.plugins.smartMode.protocol.BackendKind
import fleet.plugins.smartMode.protocol.BackendPluginFailure
import fleet.plugins.smartMode.protocol.BackendPluginsApi
import fleet.plugins.smartMode.protocol.FinishedImport
import fleet.plugins.smartMode.workspace.api.BackendController
import fleet.util.logging.logger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.readText

/**
 * Runs a stand-in backend of [kind] on each host it is asked to, importing the project roots of [rootTagLabel];
 * the marketplace plug-ins in [catalog] are the ones it can install.
 */
class StandInBackends(val rootTagLabel: String, val kind: BackendKind, val catalog: Set<String>) : BackendController {
  private val installed = ConcurrentHashMap<HostId, MutableSet<BackendPluginReference>>()
  private val running = ConcurrentHashMap<HostId, StandInBackend>()
  val starts = AtomicInteger()

  override suspend fun startBackend(scope: CoroutineScope, hostId: HostId) {
    val backend = StandInBackend(hostId, installed.computeIfAbsent(hostId) { ConcurrentHashMap.newKeySet() })
    running[hostId] = backend
    starts.incrementAndGet()
    backend.start(scope)
  }

  override suspend fun awaitShutdownSignal(scope: CoroutineScope, hostId: HostId) = running.getValue(hostId).ended.await()

  /** Ends the backend on [hostId] as if it shut down by itself. */
  fun endByItself(hostId: HostId) = running[hostId]?.ended?.complete(Unit)

  override fun toString() = "StandInBackends(${kind.name})"

  private inner class StandInBackend(val hostId: HostId, val installed: MutableSet<BackendPluginReference>) :
    BackendPluginsApi, BackendEventsApi {
    private val loaded = installed.toSet()
    val ended = CompletableDeferred<Unit>()
    override val autoImportStates = MutableStateFlow(emptyMap<FileAddress, AutoImportState>())
    private val imports = Channel<FinishedImport>(Channel.UNLIMITED)
    override val finishedImports = imports.receiveAsFlow()
    private val errors = Channel<Throwable>(Channel.UNLIMITED)
    override val exceptions = errors.receiveAsFlow()

    override suspend fun install(references: Set<BackendPluginReference>): RpcResult<Unit, BackendPluginFailure> {
      references.firstOrNull { it is BackendPluginReference.Marketplace && it.id !in catalog }?.let {
        return RpcResult.Failure(BackendPluginFailure.LoadingError("cannot resolve $it"))
      }
      installed += references
      return if (loaded.containsAll(references)) RpcResult.Success(Unit) else RpcResult.Failure(BackendPluginFailure.RestartNeeded)
    }

    suspend fun start(scope: CoroutineScope) {
      logger.info { "backend ${kind.name} started on host=$hostId with plug-ins $loaded" }
      val providers = change {
        shared { listOf(offer(BackendPluginsApi), offer(BackendEventsApi)) }
      }
      scope.launch {
        try {
          awaitCancellation()
        }
        finally {
          withContext(NonCancellable) { change { shared { providers.forEach { delete(it) } } } }
          logger.info { "backend ${kind.name} stopped on host=$hostId" }
        }
      }
      scope.launch {
        SharedProjectRootEntity.each().filter { it.fileAddress.hostId == hostId && it.tag.label == rootTagLabel }.launchOnEach { root ->
          importAndWatch(root.fileAddress)
        }
      }
    }

    private fun fleet.kernel.SharedChangeScope.offer(key: ServiceKey<*>): Entity = ServiceProviderEntity.new {
      it[ServiceProviderEntity.keyAttr] = key
      it[ServiceProviderEntity.apiAttr] = this@StandInBackend
      it[ServiceProviderEntity.endpointAttr] = Endpoint(hostId, mapOf(BackendKind.ENDPOINT_ATTRIBUTE to kind.name))
    }

    /** Imports the root's build file once, then reports it pending whenever the file changes after that import. */
    private suspend fun importAndWatch(root: FileAddress) {
      val buildFile = root.toNioPath().resolve(BUILD_FILE)
      val importedAt = withContext(Dispatchers.IO) { runCatching { buildFile.getLastModifiedTime() }.getOrNull() }
      val progress = BuildProgressDescriptor(UUID.randomUUID().toString(), "import", root)
      val buildSystem = try {
        val text = withContext(Dispatchers.IO) { buildFile.readText() }
        Json.parseToJsonElement(text).jsonObject["buildSystem"]?.jsonPrimitive?.content.also {
          imports.send(FinishedImport(progress, failed = false))
        }
      }
      catch (e: Exception) {
        errors.send(e)
        imports.send(FinishedImport(progress, failed = true))
        null
      }
      while (true) {
        val modifiedAt = withContext(Dispatchers.IO) { runCatching { buildFile.getLastModifiedTime() }.getOrNull() }
        autoImportStates.update { it + (root to AutoImportState(buildSystem, modifiedAt != importedAt)) }
        delay(Host.POLL_MILLIS)
      }
    }
  }

  companion object {
    const val BUILD_FILE = "build.json"
    private val logger = logger<StandInBackends>()
  }
}
