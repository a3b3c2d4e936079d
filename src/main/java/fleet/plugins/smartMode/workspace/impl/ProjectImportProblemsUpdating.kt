/*
 * Turns project import results into smart-mode problems on the matching "intellij" shared project
 * root. Import outcomes are first recorded as ProjectImportProblemEntity rows keyed by the config
 * file address: failures as Error, successes as Info. A worker runs for each auto-import entity
 * whose project root address matches such a root. It copies those rows onto the root and raises a
 * "Build scripts have been changed" warning while changes are pending and no non-Info problem is
 * shown. When the worker ends, or when cleanup is called directly, the warning and every row for
 * that address are deleted.
 */
package fleet.plugins.smartMode.workspace.impl

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.getRequired
import fleet.api.BuildProgressDescriptor
import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.lookupProjectRoot
import fleet.kernel.Durable
import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.join
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.on
import fleet.kernel.rete.query
import fleet.kernel.sharedCascadeDelete
import fleet.kernel.shared
import fleet.plugins.smartMode.common.api.SmartModeProblemDomain
import fleet.plugins.smartMode.common.api.SmartModeProblemSeverity
import fleet.plugins.smartMode.common.api.createOrUpdateSmartModeProblemEntity
import fleet.plugins.smartMode.common.api.deleteSmartModeProblemEntity
import fleet.plugins.smartMode.common.api.getEmptyProblemData
import fleet.plugins.smartMode.common.api.withCategory
import fleet.plugins.smartMode.common.api.withDescriptor
import fleet.plugins.smartMode.common.api.withTitle
import fleet.plugins.smartMode.common.impl.AutoImportEntity
import fleet.plugins.smartMode.common.impl.createOrUpdateSmartModeProblemEntityImpl
import fleet.plugins.smartMode.common.impl.failedImportSmartModeProblem
import fleet.plugins.smartMode.common.impl.importingRequiredSmartModeProblem
import fleet.plugins.smartMode.common.impl.importingSucceedSmartModeInfo
import fleet.plugins.smartMode.common.impl.withOutputId
import fleet.util.UID
import fleet.util.capitalizeLocaleAgnostic
import fleet.util.openmap.SerializableOpenMap
import kotlinx.coroutines.launch

/**
 * Joins auto-import entities to shared project roots on equal file addresses and starts one worker
 * per matching pair whose root label is "intellij".
 */
suspend fun importingSmartModeProblemsUpdating(pluginScope: PluginScope) {
  val autoImports = on(each(AutoImportEntity), AutoImportEntity::projectRootFileAddress)
  val projectRoots = on(each(SharedProjectRootEntity), SharedProjectRootEntity::fileAddress)
  autoImports.join(projectRoots).filter { it.right.tag.label == "intellij" }.launchOnEach {
    val (autoImportProjectRoot, sharedProjectRoot) = it
    // Read before the try block so the finally block does not need the entity again when it clears
    // the root's problems.
    val sharedProjectRootUid = sharedProjectRoot.getRequired(Durable.id)
    val sharedProjectRootFileAddress = sharedProjectRoot.fileAddress
    try {
      // Runs as a separate child so the pending-changes watcher and the problem mirror below run
      // at the same time.
      launch {
        query { autoImportProjectRoot.hasPendingChanges }.launchOnEach {
          if (it) {
            // While changes are pending, each new set of import problems for this address is
            // checked again.
            query { entities(ProjectImportProblemEntity.projectRootFileAddressAttr, autoImportProjectRoot.projectRootFileAddress) }.launchOnEach { problems ->
              val nonInfoProblems = problems.filter { it.severity != SmartModeProblemSeverity.Info }
              if (nonInfoProblems.isEmpty()) {
                // The warning is added only when every problem is Info. For example, a set holding
                // only the success entry gets the warning, while a set holding a failed import
                // does not.
                createImportingRequiredProblem(autoImportProjectRoot.projectType, sharedProjectRoot)
              }
            }
          } else {
            change {
              shared {
                // With no pending changes, the warning is removed. It is looked up by the root's
                // durable id, not by the entity.
                deleteSmartModeProblemEntity(importingRequiredSmartModeProblem, sharedProjectRoot.getRequired(Durable.id))
              }
            }
          }
        }
      }
      // Copies each import problem onto the shared root under its own problem id, severity and
      // data.
      query { entities(ProjectImportProblemEntity.projectRootFileAddressAttr, autoImportProjectRoot.projectRootFileAddress) }.launchOnEach { problems ->
        val pendingChanges = autoImportProjectRoot.hasPendingChanges
        problems.forEach { problem ->
          change {
            shared {
              // While changes are pending, a non-Info problem is deleted first, so the next call
              // creates it again instead of updating the existing one.
              if (pendingChanges && problem.severity != SmartModeProblemSeverity.Info) {
                deleteSmartModeProblemEntity(problem.problemId, sharedProjectRoot.getRequired(Durable.id))
              }
              createOrUpdateSmartModeProblemEntityImpl(problem.problemId, sharedProjectRoot, problem.severity, problem.problemData)
            }.also { sharedCascadeDelete(problem, it) }
          }
        }
        // Repeats the warning check for the same problem set. The warning is created or updated
        // under one fixed id.
        if (pendingChanges) {
          problems.filter { it.severity != SmartModeProblemSeverity.Info }.let {
            if (it.isEmpty()) {
              createImportingRequiredProblem(autoImportProjectRoot.projectType, sharedProjectRoot)
            }
          }
        }
      }
    }
    finally {
      if (ProjectImportProblemEntity.logger.isDebugEnabled) {
        ProjectImportProblemEntity.logger.debug("exiting importing problems worker")
      }
      // Cleanup goes through pluginScope rather than a suspending change in this worker, whose
      // coroutine is finishing.
      pluginScope.changeAsync {
        shared {
          cleanupLastImportingProblems(sharedProjectRootUid, sharedProjectRootFileAddress)
        }
      }
    }
  }
}

// Capitalized build system id, or "Build" when there is none
private val AutoImportEntity.projectType: String
  get() = buildSystemId?.lowercase()?.capitalizeLocaleAgnostic() ?: "Build"

/**
 * Builds a Warning whose category is the project type, for example "Build" when the auto-import
 * has no build system id. It is stored under the single importingRequiredSmartModeProblem id, so
 * repeated calls target the same problem.
 */
private suspend fun createImportingRequiredProblem(projectType: String, sharedProjectRoot: SharedProjectRootEntity) {
  val problemData: SerializableOpenMap<SmartModeProblemDomain> =
    getEmptyProblemData()
      .withCategory(projectType)
      .withTitle("Build scripts have been changed")
      .withDescriptor("Build scripts have been changed. Load changes to make it work correctly.")
  change {
    shared {
      createOrUpdateSmartModeProblemEntity(importingRequiredSmartModeProblem, sharedProjectRoot,
                                           SmartModeProblemSeverity.Warning, problemData)
    }
  }
}

/**
 * Removes the warning for the root uid, then deletes every import problem whose project root
 * address equals the given address.
 */
private fun SharedChangeScope.cleanupLastImportingProblems(sharedProjectRootUid: UID, sharedProjectRootFileAddress: FileAddress) {
  deleteSmartModeProblemEntity(importingRequiredSmartModeProblem, sharedProjectRootUid)
  entities(ProjectImportProblemEntity.projectRootFileAddressAttr, sharedProjectRootFileAddress).forEach { importProblem ->
    if (ProjectImportProblemEntity.logger.isDebugEnabled) {
      ProjectImportProblemEntity.logger.debug("cleanup exiting importing problem $importProblem")
    }
    delete(importProblem)
  }
}

/**
 * Does nothing when no "intellij" project root exists for the address.
 */
suspend fun cleanupLastImportingProblems(projectRootFileAddress: FileAddress) {
  val sharedProjectRoot = lookupProjectRoot(projectRootFileAddress, "intellij") ?: return
  val sharedProjectRootUid = sharedProjectRoot.getRequired(Durable.id)
  change {
    shared {
      cleanupLastImportingProblems(sharedProjectRootUid, projectRootFileAddress)
    }
  }
}

/**
 * Records a failed import as an Error problem. Its output id is the progress id, and it is keyed
 * by the config file address that the workers use for lookups.
 */
suspend fun registerProjectImportProblem(progress: BuildProgressDescriptor) {
  val problemData: SerializableOpenMap<SmartModeProblemDomain> = getEmptyProblemData()
    .withTitle("Could not import project")
    .withCategory(progress.type)
    .withDescriptor("Fleet couldn't auto-reload changes from build files")
    .withOutputId(progress.id)
  change {
    shared {
      ProjectImportProblemEntity.new {
        it[ProjectImportProblemEntity.projectRootFileAddressAttr] = progress.configFileAddress
        it[ProjectImportProblemEntity.progressIdAttr] = progress.id
        it[ProjectImportProblemEntity.problemIdAttr] = failedImportSmartModeProblem
        it[ProjectImportProblemEntity.severityAttr] = SmartModeProblemSeverity.Error
        it[ProjectImportProblemEntity.problemDataAttr] = problemData
      }
    }
  }
}

/**
 * Records a successful import as an Info entry. Unlike a failure, it is created inside
 * withDefaultPart(2) instead of a shared block.
 */
suspend fun registerSuccessfulProjectImport(progress: BuildProgressDescriptor) {
  val problemData: SerializableOpenMap<SmartModeProblemDomain> = getEmptyProblemData()
    .withTitle("Project model was updated")
    .withCategory(progress.type)
    .withDescriptor("Fleet reloaded project model from build files")
    .withOutputId(progress.id)
  change {
    withDefaultPart(2) {
      ProjectImportProblemEntity.new {
        it[ProjectImportProblemEntity.projectRootFileAddressAttr] = progress.configFileAddress
        it[ProjectImportProblemEntity.progressIdAttr] = progress.id
        it[ProjectImportProblemEntity.problemIdAttr] = importingSucceedSmartModeInfo
        it[ProjectImportProblemEntity.severityAttr] = SmartModeProblemSeverity.Info
        it[ProjectImportProblemEntity.problemDataAttr] = problemData
      }
    }
  }
}
