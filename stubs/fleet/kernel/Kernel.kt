// Stand-in of the host's kernel: changes on the store, its shared part, durable ids and cascades.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Required
import com.jetbrains.rhizomedb.exists
import fleet.kernel.rete.first
import fleet.kernel.rete.query
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Durable {
  val id = Required<Entity, UID>("durable/id")
}

class SharedChangeScope internal constructor() : ChangeScope(Db.SHARED_PART)

/** Runs [body] as one change of the store, on the host's thread. */
suspend fun <T> change(body: ChangeScope.() -> T): T =
  withContext(Db.dispatcher) { Db.transact(ChangeScope(Db.LOCAL_PART), body) }

fun <T> ChangeScope.shared(body: SharedChangeScope.() -> T): T = SharedChangeScope().body()

/** Deleting [from] also deletes [to]. */
fun ChangeScope.cascadeDelete(from: Entity, to: Entity) = cascade(from, to)

/** Deleting [from] also deletes [to], which lives in the shared part. */
fun ChangeScope.sharedCascadeDelete(from: Entity, to: Entity) = cascade(from, to)

/** Runs [body] while all [entities] exist; it is cancelled once one of them is deleted. */
suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val watcher = launch {
    query { entities.all { it.exists() } }.first { !it }
    this@coroutineScope.cancel("an entity is gone")
  }
  try {
    body()
  }
  finally {
    watcher.cancel()
  }
}
