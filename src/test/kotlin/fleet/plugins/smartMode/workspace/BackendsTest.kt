/*
 * Tests backend life through TestWorkspace. It checks that a root with smart mode on runs one
 * backend, that smart mode off leads to OFF, and that being on with no roots leads to IDLE. It
 * also checks that a raised restart stamp restarts once, that a cancelling stop interceptor keeps
 * a backend whose host left, and that a backend whose start throws stays down until its stamp is
 * raised. The bump helper writes the local host's stamp, and Failing is a controller whose start
 * always throws.
 */
package fleet.plugins.smartMode.workspace

import fleet.api.HostId
import fleet.common.smartMode.SmartModeState
import fleet.common.topology.services
import fleet.kernel.change
import fleet.plugins.smartMode.protocol.BackendPluginsApi
import fleet.plugins.smartMode.workspace.api.BackendController
import fleet.plugins.smartMode.workspace.api.BackendControllerEntity
import fleet.plugins.smartMode.workspace.api.RestartStamp
import fleet.plugins.smartMode.workspace.api.StopBackendInterceptor
import fleet.plugins.smartMode.workspace.api.StopBackendInterceptorEntity
import fleet.plugins.smartMode.workspace.api.StopBackendInterceptorResult
import host.NeighbourPlugin.Companion.IMPORT_ROOT_LABEL
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.deleteExisting
import kotlin.test.Test
import kotlin.test.assertEquals

class BackendsTest {
  /**
   * Skips the Failing controller added in the last test, so the state read is the workspace's own
   * backend.
   */
  private fun state() = BackendControllerEntity.all().first { it.controller !is Failing }.smartModeState
  private fun backends() = services(BackendPluginsApi).size

  private suspend fun TestWorkspace.start() {
    write("a/build.json")
    load()
    host.setSmartMode(true)
    await({ backends() }) { it == 1 }
  }

  /**
   * Puts the local host into the active hosts map with the given stamp, overwriting its current
   * one.
   */
  private suspend fun bump(controller: BackendControllerEntity, stamp: Long) = change {
    controller[BackendControllerEntity.activeHostsAttr] = controller.activeHosts.put(HostId("local"), RestartStamp(stamp))
  }

  @Test
  fun `a root on a host with smart mode on runs one backend`() = TestWorkspace().use { ws ->
    ws.run {
      ws.start()
      ws.await({ state() }) { it == SmartModeState.RUNNING }
      assertEquals(1, ws.backends.starts.get())
    }
  }

  @Test
  fun `smart mode off stops the backend and leaves OFF, on with no hosts gives IDLE`() = TestWorkspace().use { ws ->
    ws.run {
      ws.start()
      ws.host.setSmartMode(false)
      // Waits for both conditions together: no plug-ins service left and the state OFF.
      ws.await({ backends() to state() }) { it == 0 to SmartModeState.OFF }
      // Deleting the build file removes the root, so no host needs the backend when smart mode
      // comes back on.
      ws.dir.resolve("a/build.json").deleteExisting()
      ws.await({ ws.roots() }) { it.isEmpty() }
      ws.host.setSmartMode(true)
      ws.await({ state() }) { it == SmartModeState.IDLE }
    }
  }

  @Test
  fun `a bumped restart stamp restarts the backend once, an equal one does not`() = TestWorkspace().use { ws ->
    ws.run {
      ws.start()
      val controller = BackendControllerEntity.single()
      // The stamp goes from 0 to 1, which must cause exactly one more start.
      bump(controller, 1)
      ws.until { ws.backends.starts.get() == 2 }
      // Writing the same stamp 1 again must not restart. After 300 ms, starts stay at 2 and one
      // service remains.
      bump(controller, 1)
      delay(300)
      assertEquals(2, ws.backends.starts.get())
      assertEquals(1, backends())
    }
  }

  @Test
  fun `a cancelling interceptor keeps a removed host's backend until the next change`() = TestWorkspace().use { ws ->
    var answer = StopBackendInterceptorResult.CANCEL
    ws.run {
      ws.start()
      change {
        StopBackendInterceptorEntity.new {
          it[StopBackendInterceptorEntity.InterceptorAttr] = StopBackendInterceptor { _, _, _ -> answer }
          it[StopBackendInterceptorEntity.PriorityAttr] = 0
        }
      }
      ws.dir.resolve("a/build.json").deleteExisting()
      // The host has left the active hosts, but the interceptor answers CANCEL, so after 300 ms
      // the backend must still be offered.
      ws.await({ BackendControllerEntity.single().activeHosts }) { it.isEmpty() }
      delay(300)
      assertEquals(1, backends())
      // With the answer switched to CONTINUE, the next change, here turning smart mode off, stops
      // the backend.
      answer = StopBackendInterceptorResult.CONTINUE
      ws.host.setSmartMode(false)
      ws.await({ backends() to state() }) { it == 0 to SmartModeState.OFF }
    }
  }

  private class Failing : BackendController {
    val starts = AtomicInteger()
    override suspend fun startBackend(scope: CoroutineScope, hostId: HostId) {
      starts.incrementAndGet()
      // Throws on every call after counting it, so the start count shows how many attempts were
      // made.
      error("cannot start")
    }

    /**
     * Suspends until cancelled, so this controller never reports a shutdown of its own.
     */
    override suspend fun awaitShutdownSignal(scope: CoroutineScope, hostId: HostId) = awaitCancellation()
  }

  @Test
  fun `a backend whose start throws stays down until its stamp is bumped`() = TestWorkspace().use { ws ->
    val failing = Failing()
    ws.run {
      ws.start()
      // Creates the controller with no hosts and OFF, under the same root tag label as the
      // workspace's root, so that root's host is expected to become active for it too.
      val controller = change {
        BackendControllerEntity.new {
          it[BackendControllerEntity.controllerAttr] = failing
          it[BackendControllerEntity.rootTagLabelAttr] = IMPORT_ROOT_LABEL
          it[BackendControllerEntity.activeHostsAttr] = persistentMapOf()
          it[BackendControllerEntity.smartModeStateAttr] = SmartModeState.OFF
        }
      }
      // One attempt, then 300 ms with no retry, shows that the failed backend stays down.
      ws.until { failing.starts.get() == 1 }
      delay(300)
      assertEquals(1, failing.starts.get())
      // Raising the stamp to 1 is what triggers the second attempt.
      bump(controller, 1)
      ws.until { failing.starts.get() == 2 }
    }
  }
}
