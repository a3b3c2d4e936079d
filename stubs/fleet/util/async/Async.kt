// Stand-in of the host's structured handles and resources.
package fleet.util.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Starts handles as children of [parent]; one handle failing leaves the others running. */
class HandleScope(parent: CoroutineScope) {
  private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext.job))

  fun handle(body: suspend CoroutineScope.() -> Unit): Handle = Handle(scope.launch(block = body))
}

class Handle(val job: Job) {
  suspend fun shutdownAndWait() = job.cancelAndJoin()
}

/** A value that lives while [use] runs: acquired in the user's scope, released when it ends. */
class Resource<T>(private val acquire: suspend CoroutineScope.() -> T, private val release: suspend (T) -> Unit) {
  suspend fun <R> use(body: suspend CoroutineScope.(T) -> R): R = coroutineScope {
    val value = acquire()
    try {
      body(value)
    }
    finally {
      withContext(NonCancellable) { release(value) }
    }
  }
}
