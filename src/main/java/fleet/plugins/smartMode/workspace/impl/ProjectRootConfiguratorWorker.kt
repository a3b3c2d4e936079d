package fleet.plugins.smartMode.workspace.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Private object, so this logger is usable only within this file.
 */
private object ProjectRootConfiguratorWorker {
  val logger: KLogger = KLoggers.logger(ProjectRootConfiguratorWorker::class)
}
