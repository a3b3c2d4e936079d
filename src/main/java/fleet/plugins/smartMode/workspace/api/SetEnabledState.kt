/*
 * A change run inside a database change scope that writes the controller's smart mode state from a
 * flag.
 */
package fleet.plugins.smartMode.workspace.api

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.smartMode.SmartModeState

internal class SetEnabledState(
  private val backendController: BackendControllerEntity,
  private val enabled: Boolean,
) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    // Enabled maps to IDLE rather than RUNNING, and disabled maps to OFF.
    scope.set(backendController, BackendControllerEntity.smartModeStateAttr,
              if (enabled) SmartModeState.IDLE else SmartModeState.OFF)
  }
}
