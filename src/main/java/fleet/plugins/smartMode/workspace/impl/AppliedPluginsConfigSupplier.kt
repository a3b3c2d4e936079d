/*
 * Returns the plugins config of the single applied config entity, or null when that lookup finds
 * nothing.
 */
package fleet.plugins.smartMode.workspace.impl

import fleet.bundles.ResolvedPluginsConfig
import fleet.kernel.plugins.AppliedPluginsConfig

internal object AppliedPluginsConfigSupplier : () -> ResolvedPluginsConfig? {
  override fun invoke(): ResolvedPluginsConfig? {
    return AppliedPluginsConfig.singleOrNull()?.pluginsConfig
  }

}
