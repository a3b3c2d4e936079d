// Stand-in of the host's plug-in loader: plug-ins, their contribution scope, workers and the loaded plug-in records.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import fleet.bundles.PluginDescriptor
import fleet.bundles.PluginName
import fleet.bundles.ResolvedPluginsConfig
import fleet.kernel.change
import fleet.kernel.rete.first
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer

interface Plugin<T> {
  val key: Key<T>
  fun ContributionScope.load(pluginScope: PluginScope)

  interface Key<T>
}

class ContributorScope(val pluginName: PluginName)

/** The change in which a plug-in loads. */
class ContributionScope internal constructor(val contributorScope: ContributorScope) : ChangeScope(Db.LOCAL_PART) {
  internal val workers = mutableListOf<Pair<String, suspend CoroutineScope.() -> Unit>>()
}

fun ContributionScope.worker(body: suspend () -> Unit) = worker("worker") { body() }

/** Runs [body] in the plug-in's scope from its load on. */
fun ContributionScope.worker(name: String, body: suspend CoroutineScope.() -> Unit) {
  workers += name to body
}

class PluginScope(val name: PluginName, val coroutineScope: CoroutineScope) {
  /** The plug-ins loaded in this scope. */
  val plugins: Sequence<PluginName> get() = LoadedPluginEntity.all().asSequence().map { it.name }

  fun byPluginId(name: PluginName): LoadedPluginEntity? = entity(LoadedPluginEntity.nameAttr, name)

  /** Runs the change later in this plug-in's scope, so a cancelled caller can still hand one on. */
  fun changeAsync(body: ChangeScope.() -> Unit) {
    coroutineScope.launch { change(body) }
  }
}

data class LoadedPluginEntity(override val eid: Int) : Entity {
  val name: PluginName by nameAttr
  val plugin: PluginDescriptor by pluginAttr
  val error: String? by errorAttr

  companion object : EntityType<LoadedPluginEntity>(LoadedPluginEntity::class, ::LoadedPluginEntity) {
    val nameAttr = requiredValue("name", PluginName.serializer(), Indexing.UNIQUE)
    val pluginAttr = requiredTransient<PluginDescriptor>("plugin")
    val errorAttr = optionalValue("error", String.serializer())
  }
}

/** Made by the host once every plug-in of the start has loaded. */
data class AppliedPluginsConfig(override val eid: Int) : Entity {
  val pluginsConfig: ResolvedPluginsConfig by pluginsConfigAttr

  companion object : EntityType<AppliedPluginsConfig>(AppliedPluginsConfig::class, ::AppliedPluginsConfig) {
    val pluginsConfigAttr = requiredTransient<ResolvedPluginsConfig>("pluginsConfig")
  }
}

suspend fun waitForPlugins() {
  query { AppliedPluginsConfig.singleOrNull() }.first { it != null }
}
