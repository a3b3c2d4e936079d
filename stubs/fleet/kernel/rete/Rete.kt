// Stand-in of the host's reactive queries: each query is evaluated again after every change of the store.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first as firstOf
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

/** A query: the set of its matches, evaluated against the store as it is now. */
class Query<out T>(internal val evaluate: () -> Collection<T>)

class Match<out T>(val value: T) {
  override fun toString() = "Match($value)"

  companion object {
    fun <T> of(value: T): Match<T> = Match(value)
  }
}

fun <A, B, C> Match<A>.combine(other: Match<B>, f: (A, B) -> C): Match<C> = Match(f(value, other.value))

fun <T> query(f: () -> T): Query<T> = Query { listOf(f()) }
fun <T : Any> queryNotNull(f: () -> T?): Query<T> = Query { listOfNotNull(f()) }
@JvmName("eachOf")
fun <E : Entity> EntityType<E>.each(): Query<E> = Query { all() }
fun <E : Entity> each(type: EntityType<E>): Query<E> = type.each()

fun <T> Query<T>.filter(p: (T) -> Boolean): Query<T> = Query { evaluate().filter(p) }
fun <T, R> Query<T>.map(f: (T) -> R): Query<R> = Query { evaluate().map(f) }
fun <T, R : Any> Query<T>.mapNotNull(f: (T) -> R?): Query<R> = Query { evaluate().mapNotNull(f) }
fun <T, R> Query<T>.flatMap(f: (T) -> Iterable<R>): Query<R> = Query { evaluate().flatMap(f) }
fun <T : Any> Query<T?>.filterNotNull(): Query<T> = Query { evaluate().filterNotNull() }
fun <A, B> Query<A>.product(other: Query<B>): Query<Pair<A, B>> =
  Query { val bs = other.evaluate(); evaluate().flatMap { a -> bs.map { b -> a to b } } }

class On<T, K>(internal val query: Query<T>, internal val key: (T) -> K)

data class JoinPair<L, R>(val left: L, val right: R)

fun <T, K> on(query: Query<T>, key: (T) -> K): On<T, K> = On(query, key)

fun <L, R, K> On<L, K>.join(other: On<R, K>): Query<JoinPair<L, R>> = Query {
  val rights = other.query.evaluate().groupBy(other.key)
  query.evaluate().flatMap { l -> rights[key(l)].orEmpty().map { r -> JoinPair(l, r) } }
}

/** A query that reads a deleted entity has no matches until the next change. */
private fun <T> Query<T>.matches(): Set<T> = try {
  evaluate().toSet()
}
catch (e: Exception) {
  emptySet()
}

/** Calls [onMatches] with the matches now and after every change, until the caller is cancelled. */
private suspend fun <T> Query<T>.subscribe(onMatches: (Set<T>) -> Unit): Nothing = withContext(Db.dispatcher) {
  val listener = { onMatches(matches()) }
  Db.listeners += listener
  try {
    listener()
    awaitCancellation()
  }
  finally {
    Db.listeners -= listener
  }
}

/** Runs [body] in a coroutine of its own for each match, cancelled when the match goes. */
suspend fun <T> Query<T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Unit = supervisorScope {
  val jobs = HashMap<T, Job>()
  subscribe { now ->
    jobs.keys.filter { it !in now }.forEach { jobs.remove(it)!!.cancel() }
    now.filter { it !in jobs }.forEach { match -> jobs[match] = launch { body(match) } }
  }
}

/** Runs [body] for each new match, one after the other. */
suspend fun <T> Query<T>.collect(body: suspend (T) -> Unit): Unit = coroutineScope {
  val channel = Channel<T>(Channel.UNLIMITED)
  var seen = emptySet<T>()
  launch {
    subscribe { now ->
      (now - seen).forEach { channel.trySend(it) }
      seen = now
    }
  }
  for (match in channel) body(match)
}

/** Each new match, as it appears. */
fun <T> Query<T>.matchesFlow(): Flow<Match<T>> = channelFlow {
  var seen = emptySet<T>()
  subscribe { now ->
    (now - seen).forEach { trySend(Match(it)) }
    seen = now
  }
}.buffer(Channel.UNLIMITED)

suspend fun <T> Query<T>.first(p: (T) -> Boolean): T =
  matchesFlow().map { it.value }.firstOf { p(it) }

suspend fun <T> Flow<Match<T>>.collectLatestMatch(body: suspend (T) -> Unit) = collectLatest { body(it.value) }

@OptIn(ExperimentalCoroutinesApi::class)
fun <T, R> Flow<Match<T>>.flatMapMatchLatestMatch(f: suspend (T) -> Flow<Match<R>>): Flow<Match<R>> = flatMapLatest { f(it.value) }
