package fleet.plugins.smartMode.workspace.impl

import fleet.api.startsWith
import fleet.common.fs.SharedProjectRootEntity

// Pairs an adhoc-only root with the deepest other root of the same tag that contains it.
internal object AdhocRootParentPair : (SharedProjectRootEntity) -> Pair<SharedProjectRootEntity, SharedProjectRootEntity>? {
  override fun invoke(adhocOnlyRoot: SharedProjectRootEntity): Pair<SharedProjectRootEntity, SharedProjectRootEntity>? {
    // Null when no other root with the same tag label contains this one. If several do, the one
    // with the most path components wins, e.g. /a/b over /a.
    val parentRoot = SharedProjectRootEntity.all().filter { candidate ->
        candidate != adhocOnlyRoot &&
        candidate.tag.label == adhocOnlyRoot.tag.label &&
        adhocOnlyRoot.fileAddress.startsWith(candidate.fileAddress)
      }.maxByOrNull { it.fileAddress.path.components.size } ?: return null
    return adhocOnlyRoot to parentRoot
  }
}
