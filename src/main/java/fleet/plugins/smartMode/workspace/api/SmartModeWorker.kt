/*
 * Holds the shared logger for smart mode worker code.
 */
package fleet.plugins.smartMode.workspace.api

import fleet.util.logging.logger

internal object SmartModeWorker {

  val logger = logger<SmartModeWorker>()
}
