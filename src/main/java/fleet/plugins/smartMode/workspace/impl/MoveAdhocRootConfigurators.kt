/*
 * Takes an adhoc-only root and its parent, in the order AdhocRootParentPair returns them. It
 * re-marks each of the root's configurators as adhoc on the parent, then deletes the adhoc-only
 * root.
 */
package fleet.plugins.smartMode.workspace.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.fs.SharedProjectRootEntity
import fleet.plugins.smartMode.common.impl.markSharedProjectRootConfiguratorAsAdhoc

internal class MoveAdhocRootConfigurators(
  private val adhocOnlyRoot: SharedProjectRootEntity,
  private val parentRoot: SharedProjectRootEntity,
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    for (configuratorId in adhocOnlyRoot.configurators) {
      change.markSharedProjectRootConfiguratorAsAdhoc(parentRoot, configuratorId)
    }
    // Deleted only after the loop, because the loop reads this root's configurators.
    change.delete(adhocOnlyRoot)
  }
}
