/*
 * Tests how import results become ProjectImportProblemEntity records and SmartModeProblemEntity
 * problems on project roots, each test in a fresh TestWorkspace run. Problems are compared as
 * whole sets of "name severity title" strings, and records are looked up by root address. Outcomes
 * that should happen are awaited through store queries. Outcomes that must not happen are checked
 * after a fixed 300 ms delay, because no store change signals them.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.part
import fleet.api.BuildProgressDescriptor
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.markProjectRoot
import fleet.kernel.change
import fleet.kernel.shared
import fleet.plugins.smartMode.common.api.CategoryKey
import fleet.plugins.smartMode.common.api.SmartModeProblemEntity
import fleet.plugins.smartMode.common.api.SmartModeProblemSeverity
import fleet.plugins.smartMode.common.api.TitleKey
import fleet.plugins.smartMode.common.impl.AutoImportEntity
import fleet.plugins.smartMode.workspace.impl.ProjectImportProblemEntity
import fleet.plugins.smartMode.workspace.impl.cleanupLastImportingProblems
import fleet.plugins.smartMode.workspace.impl.registerProjectImportProblem
import fleet.plugins.smartMode.workspace.impl.registerSuccessfulProjectImport
import kotlinx.coroutines.delay
import kotlin.test.Test
import kotlin.test.assertEquals

class ImportProblemsTest {
  /**
   * Keys each problem by the last segment of its root's address. A problem on root <dir>/a with
   * severity Error and title "Could not import project" becomes "a Error Could not import
   * project". Being a set, identical problems count once.
   */
  private fun problems() = SmartModeProblemEntity.all().mapTo(HashSet()) { "${it.root.fileAddress.name} ${it.severity} ${it.problemData[TitleKey]}" }
  private fun TestWorkspace.records(path: String) = entities(ProjectImportProblemEntity.projectRootFileAddressAttr, address(path))
  /**
   * The descriptor's config file address is the root directory itself, with id "p" and type
   * "import". That type is what the first test expects back as the record's category.
   */
  private suspend fun TestWorkspace.failImport(path: String) = registerProjectImportProblem(BuildProgressDescriptor("p", "import", address(path)))

  /**
   * Writes an empty JSON build file, loads the plug-ins and waits until the roots are exactly
   * {path}. It therefore suits only a workspace with no other root; otherwise the 20 s limit of
   * run ends the wait.
   */
  private suspend fun TestWorkspace.root(path: String = "a", pending: Boolean = false) {
    write("$path/build.json")
    load()
    await({ roots() }) { it == setOf(path) }
    setPending(path, pending)
  }

  /**
   * Reuses the AutoImportEntity when exactly one exists, and otherwise creates one for path with
   * build system "MAVEN". On reuse the path argument is ignored and only the pending flag changes,
   * so setPending("a", false) after root(pending = true) clears the same entity.
   */
  private suspend fun TestWorkspace.setPending(path: String, pending: Boolean) = change {
    shared {
      (AutoImportEntity.all().singleOrNull() ?: AutoImportEntity.new {
        it[AutoImportEntity.projectRootFileAddressAttr] = address(path)
        it[AutoImportEntity.hasPendingChangesAttr] = pending
        it[AutoImportEntity.buildSystemIdAttr] = "MAVEN"
      })[AutoImportEntity.hasPendingChangesAttr] = pending
    }
  }

  @Test
  fun `a failed import leaves an Error record in the shared part, a successful one an Info record in part 2`() = TestWorkspace().use { ws ->
    ws.run {
      ws.failImport("a")
      registerSuccessfulProjectImport(BuildProgressDescriptor("q", "import", ws.address("a")))
      // associate keys the records by severity, so the map shows which store part holds each one;
      // Db.SHARED_PART is 1 here.
      assertEquals(mapOf(SmartModeProblemSeverity.Error to Db.SHARED_PART, SmartModeProblemSeverity.Info to 2),
                   ws.records("a").associate { it.severity to it.part() })
      assertEquals(setOf<String?>("import"), ws.records("a").mapTo(HashSet()) { it.problemData[CategoryKey] })
    }
  }

  @Test
  fun `the backend's import results are mirrored on their roots`() = TestWorkspace().use { ws ->
    ws.write("a/build.json", """{"buildSystem": "maven"}""")
    ws.write("b/build.json", "not json")
    ws.run {
      ws.load()
      ws.host.setSmartMode(true)
      // Smart mode is switched on only after load. The wait then needs both results in one read:
      // an Error for b's unparsable build file and an Info for a.
      ws.await({ problems() }) { it == setOf("a Info Project model was updated", "b Error Could not import project") }
    }
  }

  @Test
  fun `pending changes put a warning on the root until nothing is pending`() = TestWorkspace().use { ws ->
    ws.run {
      ws.root(pending = true)
      ws.await({ problems() }) { it == setOf("a Warning Build scripts have been changed") }
      // The category shown is "Maven", while setPending stores the build system id as "MAVEN".
      assertEquals("Maven", SmartModeProblemEntity.single().problemData[CategoryKey])
      ws.setPending("a", false)
      ws.await({ problems() }) { it.isEmpty() }
    }
  }

  @Test
  fun `cleanup removes the records of the root and their problems`() = TestWorkspace().use { ws ->
    ws.run {
      ws.root()
      ws.failImport("a")
      ws.await({ problems() }) { it == setOf("a Error Could not import project") }
      cleanupLastImportingProblems(ws.address("a"))
      // Reading problems and records as one pair makes the wait end only when both are empty in
      // the same store state.
      ws.await({ problems() to ws.records("a") }) { it == emptySet<String>() to emptySet<ProjectImportProblemEntity>() }
    }
  }

  @Test
  fun `a pending root with an Error record gets the warning only once the record is cleaned up`() = TestWorkspace().use { ws ->
    ws.run {
      ws.root()
      ws.failImport("a")
      ws.setPending("a", true)
      // A fixed wait is used because the absence of the warning cannot be awaited. Until cleanup,
      // the Error record alone must hold back the warning.
      delay(300)
      assertEquals(setOf("a Error Could not import project"), problems())
      cleanupLastImportingProblems(ws.address("a"))
      ws.await({ problems() }) { it == setOf("a Warning Build scripts have been changed") }
    }
  }

  @Test
  fun `a root of another label gets nothing, and cleanup of an unknown address changes nothing`() = TestWorkspace().use { ws ->
    ws.run {
      ws.load()
      // single() throws unless exactly one workspace root exists, so load() must come first. The
      // root gets the label "other" and no build file.
      change { markProjectRoot(SharedWorkspaceRootEntity.single(), ws.address("x"), "other", "configurator") }
      ws.setPending("x", true)
      ws.failImport("x")
      cleanupLastImportingProblems(ws.address("x"))
      delay(300)
      assertEquals(emptySet(), problems())
      // The failure record on x survives the cleanup call, while no problem appears for it.
      assertEquals(1, ws.records("x").size)
    }
  }
}
