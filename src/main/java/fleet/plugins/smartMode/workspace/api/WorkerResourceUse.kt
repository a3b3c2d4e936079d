package fleet.plugins.smartMode.workspace.api

import fleet.util.async.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

internal class WorkerResourceUse(
  private val runBackendsForEveryHost: Resource<Deferred<Unit>>,
  private val workerLife: suspend CoroutineScope.() -> Unit,
  private val controller: BackendController,
) : suspend (CoroutineScope, Job) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, parentJob: Job) {
    // The log line runs inside the use block, so it is written after workerLife returns and before
    // use completes.
    runBackendsForEveryHost.use {
      // actual worker life
      workerLife()
      // The check skips building the message string when info logging is off.
      if (SmartModeWorker.logger.isInfoEnabled) {
        SmartModeWorker.logger.info("smart mode worker for ${controller} is shutting down")
      }
    }
  }
}
