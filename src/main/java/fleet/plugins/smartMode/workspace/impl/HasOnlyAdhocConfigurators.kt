/*
 * True when a root has configurators and every one is adhoc; without the emptiness check, all()
 * would return true for a root with none.
 */
package fleet.plugins.smartMode.workspace.impl

import fleet.common.fs.SharedProjectRootEntity
import fleet.plugins.smartMode.common.impl.isAdhocConfiguratorId

internal object HasOnlyAdhocConfigurators : (SharedProjectRootEntity) -> Boolean {
  override fun invoke(root: SharedProjectRootEntity): Boolean =
    root.configurators.isNotEmpty() &&
    root.configurators.all { root.isAdhocConfiguratorId(it) }
}
