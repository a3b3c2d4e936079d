/*
 * A change run inside a database change scope that sets the controller's smart mode state to
 * STOPPING, overwriting any earlier value.
 */
package fleet.plugins.smartMode.workspace.api

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.smartMode.SmartModeState

internal class SetStateStopping(private val backendController: BackendControllerEntity) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.set(backendController, BackendControllerEntity.smartModeStateAttr, SmartModeState.STOPPING)
  }
}
