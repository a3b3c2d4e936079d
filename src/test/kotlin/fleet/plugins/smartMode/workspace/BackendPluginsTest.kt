/*
 * Tests how backend plug-in installs lead to restart markers. Each test builds a TestWorkspace,
 * starts it through the start helper, and checks BackendRestartMarkerEntity and the backend start
 * count. A restart-needed result marks its kind and host, a marked backend restarts once and then
 * installs, meta of a plug-in that failed to load is skipped, an unresolvable reference leaves no
 * marker, and repeated restart-needed results collapse to one marker per kind and host.
 */
package fleet.plugins.smartMode.workspace

import fleet.api.HostId
import fleet.api.RpcResult
import fleet.bundles.PluginDescriptor
import fleet.bundles.PluginName
import fleet.common.topology.services
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.plugins.smartMode.common.api.BackendRestartMarkerEntity
import fleet.plugins.smartMode.protocol.BackendKind
import fleet.plugins.smartMode.protocol.BackendPluginFailure
import fleet.plugins.smartMode.protocol.BackendPluginsApi
import fleet.plugins.smartMode.workspace.impl.handleResult
import kotlinx.coroutines.delay
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class BackendPluginsTest {
  /**
   * Builds meta that asks for one marketplace reference with the given id under the key
   * "standin-plugins".
   */
  private fun meta(id: String) = mapOf("standin-plugins" to """{"pluginReferences": [{"type": "marketplace", "id": "$id"}]}""")
  private fun marker() = BackendRestartMarkerEntity.singleOrNull()

  /**
   * Writes a build file so a root exists, loads the plug-ins, turns smart mode on, and returns
   * once exactly one BackendPluginsApi service is present.
   */
  private suspend fun TestWorkspace.start(vararg others: Pair<Plugin<*>, PluginDescriptor>) {
    write("a/build.json")
    load(*others)
    host.setSmartMode(true)
    await({ services(BackendPluginsApi).size }) { it == 1 }
  }

  @Test
  fun `an install that needs a restart marks the backend kind of its host`() = TestWorkspace(meta("known")).use { ws ->
    ws.run {
      ws.start()
      ws.await({ marker() }) { it != null }
      assertEquals(ws.local to ws.kind, marker()!!.hostId to marker()!!.backendKind)
    }
  }

  @Test
  fun `a marked backend restarts once, and the install on the new one succeeds`() = TestWorkspace(meta("known")).use { ws ->
    ws.run {
      ws.start()
      // Waits until the marker reports no restart needed. After 300 ms it must still be false, and
      // the starts must be 2: the first backend plus one restart.
      ws.await({ marker()?.restartNeeded }) { it == false }
      delay(300)
      assertEquals(false, marker()!!.restartNeeded)
      assertEquals(2, ws.backends.starts.get())
    }
  }

  @Test
  fun `the meta of a plug-in that failed to load is skipped`() = TestWorkspace().use { ws ->
    val broken = object : Plugin<Unit> {
      override val key = object : Plugin.Key<Unit> {}
      override fun ContributionScope.load(pluginScope: PluginScope) = error("broken")
    }
    ws.run {
      // The broken plug-in throws when it loads, yet its descriptor carries the "known" meta.
      ws.start(broken to PluginDescriptor(PluginName("broken"), meta("known")))
      // A fixed wait, because the expected outcome is that nothing happens.
      delay(500)
      assertNull(marker())
    }
  }

  @Test
  fun `a plug-in the backend cannot resolve leaves no marker`() = TestWorkspace(meta("unknown")).use { ws ->
    ws.run {
      ws.start()
      delay(500)
      assertNull(marker())
      // One start means the failed resolution caused no restart.
      assertEquals(1, ws.backends.starts.get())
    }
  }

  @Test
  fun `restart needed twice leaves one marker for each kind and host`() = TestWorkspace().use { ws ->
    ws.run {
      // Three distinct host and kind pairs, each handled twice, so six calls.
      val markers = listOf(ws.local to ws.kind, HostId("remote") to ws.kind, ws.local to BackendKind("other"))
      for ((host, kind) in markers + markers) {
        handleResult(RpcResult.Failure(BackendPluginFailure.RestartNeeded), emptySet(), kind, host, "installation")
      }
      // Six results give three markers, in the order the pairs were first handled.
      assertEquals(markers, BackendRestartMarkerEntity.all().map { it.hostId to it.backendKind })
    }
  }
}
