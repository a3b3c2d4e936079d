/*
 * Tests which directories become shared project roots of the neighbour plug-in's label. The
 * sources covered are build.json files, settings globs that exclude some of them, toolchain
 * entries in settings, and adhoc configurators that keep or merge roots. Each test writes files
 * before or after load() and waits on ws.roots(), where a root at the workspace directory itself
 * shows as the empty string.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired
import fleet.common.fs.SharedConfiguratorEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.lookupProjectRoot
import fleet.common.fs.markProjectRoot
import fleet.kernel.change
import fleet.plugins.smartMode.common.impl.isAdhocConfiguratorId
import fleet.plugins.smartMode.common.impl.markSharedProjectRootConfiguratorAsAdhoc
import fleet.plugins.smartMode.workspace.api.ProjectConfiguratorEntity
import host.NeighbourPlugin.Companion.CONFIGURATOR_ID
import host.NeighbourPlugin.Companion.IMPORT_ROOT_LABEL
import kotlinx.coroutines.delay
import kotlin.io.path.deleteExisting
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProjectRootsTest {
  @Test
  fun `a contributed configurator is linked to its shared configurator`() = TestWorkspace().use { ws ->
    ws.run {
      ws.load()
      val shared = entity(SharedConfiguratorEntity.configuratorIdAttr, CONFIGURATOR_ID)
      // byId returns null when the configurator was never contributed, and then !! fails the test
      // before the comparison runs.
      assertEquals(shared, ProjectConfiguratorEntity.byId(CONFIGURATOR_ID)!!.getRequired(ProjectConfiguratorEntity.SharedConfigurationAttr))
    }
  }

  @Test
  fun `build files add and remove roots, and an ignored glob drops its file`() = TestWorkspace().use { ws ->
    ws.write("settings.json", """{"ignoredProjectGlobs": ["**/ignored/**"]}""")
    ws.write("a/build.json")
    ws.write("ignored/c/build.json")
    ws.run {
      ws.load()
      ws.await({ ws.roots() }) { it == setOf("a") }
      // Written after the first roots were seen, so root b can only come from the file watcher
      // noticing the new file.
      ws.write("b/build.json")
      ws.await({ ws.roots() }) { it == setOf("a", "b") }
      ws.dir.resolve("a/build.json").deleteExisting()
      ws.await({ ws.roots() }) { it == setOf("b") }
    }
  }

  @Test
  fun `toolchains records of this configurator add roots, others and broken ones add nothing`() = TestWorkspace().use { ws ->
    ws.write("settings.json", """{"toolchains": [{"name": "$CONFIGURATOR_ID", "path": "t\\u/v"}, {"name": "$CONFIGURATOR_ID"},
      {"name": "other", "path": "x"}, {"path": 1}]}""")
    ws.run {
      ws.load()
      ws.await({ ws.roots() }) { it == setOf("t/u/v", "") }
      // Writing toolchains as an object rather than an array gives no toolchain roots, and the
      // earlier ones are dropped.
      ws.write("settings.json", """{"toolchains": {"name": "$CONFIGURATOR_ID"}}""")
      ws.await({ ws.roots() }) { it.isEmpty() }
    }
  }

  @Test
  fun `each active root is served once`() = TestWorkspace().use { ws ->
    ws.write("a/build.json")
    ws.write("b/build.json")
    ws.run {
      ws.load()
      ws.await({ ws.roots() }) { it == setOf("a", "b") }
      ws.write("c/build.json")
      ws.await({ ws.roots() }) { it.size == 3 }
      // A fixed wait lets any repeated serving happen before the check. The list, unlike a set,
      // would show a root served twice.
      delay(300)
      assertEquals(listOf("a", "b", "c"), ws.neighbour.configurator.served.map { it.name }.sorted())
    }
  }

  @Test
  fun `an adhoc-only root collapses into the deepest root that holds it`() = TestWorkspace().use { ws ->
    ws.write("settings.json", """{"toolchains": [{"name": "$CONFIGURATOR_ID"}]}""")
    ws.write("a/build.json")
    ws.run {
      ws.load()
      ws.await({ ws.roots() }) { it == setOf("", "a") }
      change {
        // Creates a/b/c as a root of the same label listing configurator "adhoc", then marks that
        // configurator adhoc on it.
        val root = markProjectRoot(SharedWorkspaceRootEntity.single(), ws.address("a/b/c"), IMPORT_ROOT_LABEL, "adhoc")
        markSharedProjectRootConfiguratorAsAdhoc(root, "adhoc")
      }
      // Both "" and "a" hold a/b/c, and "a" is the deeper of the two. So a/b/c disappears and "a"
      // takes over its adhoc configurator, as the next line checks.
      ws.await({ ws.roots() }) { it == setOf("", "a") }
      assertTrue(lookupProjectRoot(ws.address("a"), IMPORT_ROOT_LABEL)!!.isAdhocConfiguratorId("adhoc"))
    }
  }

  @Test
  fun `a removed build file keeps its root where the configurator is adhoc`() = TestWorkspace().use { ws ->
    ws.write("a/build.json")
    ws.write("b/build.json")
    ws.run {
      ws.load()
      ws.await({ ws.roots() }) { it == setOf("a", "b") }
      // Only a's root is marked adhoc for this configurator. After both build files are deleted, a
      // keeps its root and b loses it.
      change { markSharedProjectRootConfiguratorAsAdhoc(lookupProjectRoot(ws.address("a"), IMPORT_ROOT_LABEL)!!, CONFIGURATOR_ID) }
      ws.dir.resolve("a/build.json").deleteExisting()
      ws.dir.resolve("b/build.json").deleteExisting()
      ws.await({ ws.roots() }) { it == setOf("a") }
      assertNull(lookupProjectRoot(ws.address("b"), IMPORT_ROOT_LABEL))
    }
  }
}
