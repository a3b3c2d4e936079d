/*
 * Turns project configurators into project roots in the database. A watcher entity is created for
 * each pairing of a configurator that has file patterns with a shared workspace root. Each
 * watcher's completed scan, minus files matching the root's ignore globs, is handed to the
 * configurator. The directories it reports are unioned with toolchain-setting entries naming that
 * configurator and written by UpdateConfiguratorDirectories. Separate entry points serve each
 * active root and fold adhoc-only roots into a parent root.
 */
package fleet.plugins.smartMode.workspace.impl

import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.api.child
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.ignoredProjectGlobs
import fleet.common.settings.FileSettingsPropertyEntity
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.querySettings
import fleet.kernel.change
import fleet.kernel.rete.Match
import fleet.kernel.rete.collect
import fleet.kernel.rete.collectLatestMatch
import fleet.kernel.rete.combine
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.flatMap
import fleet.kernel.rete.flatMapMatchLatestMatch
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.product
import fleet.kernel.rete.query
import fleet.kernel.rete.queryNotNull
import fleet.plugins.smartMode.common.impl.ProjectSettings
import fleet.plugins.smartMode.common.impl.toolchainsSettings
import fleet.plugins.smartMode.workspace.api.ProjectConfiguratorEntity
import fleet.rpc.client.durable
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.serialization.lenientJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.onEmpty
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.serialization.json.jsonArray

/**
 * Holds the logger of the project root worker and of the pieces it runs.
 */
internal object ProjectRootConfiguratorWorker {
  val logger: KLogger = KLoggers.logger(ProjectRootConfiguratorWorker::class)
}

/**
 * Runs both tasks under a supervisor scope, so a failure in one child coroutine does not cancel
 * the other.
 */
suspend fun projectConfiguratorWorker() {
  supervisorScope {
    launch { createWatcherEntitiesForEachProjectConfigurator2SharedWorkspaceRootPair() }
    launch {
      ProjectConfiguratorEntity.each().launchOnEach { projectConfiguratorEntity ->
        queryProjectDirectoriesFromConfiguratorAndSettingsAndMarkThemAsProjectRoots(projectConfiguratorEntity)
      }
    }
  }
}

internal suspend fun createWatcherEntitiesForEachProjectConfigurator2SharedWorkspaceRootPair() {
  val configurators = ProjectConfiguratorEntity.each()
    .filter { it.configurator.projectFilePatterns.isNotEmpty() }
  val roots = SharedWorkspaceRootEntity.each()
  // Configurators without project file patterns were filtered out and get no watchers. Each
  // configurator and root pair runs CreateWatcherEntities in its own change, so two configurators
  // and three roots give six changes.
  configurators.product(roots).collect { (projectConfiguratorEntity, workspaceRootEntity) ->
    val projectFilePatterns = projectConfiguratorEntity.configurator.projectFilePatterns
    change {
      CreateWatcherEntities(workspaceRootEntity, projectConfiguratorEntity, projectFilePatterns)(this)
    }
  }
}

internal suspend fun queryProjectDirectoriesFromConfiguratorAndSettingsAndMarkThemAsProjectRoots(
  projectConfiguratorEntity: ProjectConfiguratorEntity,
) {
  val configuratorId = projectConfiguratorEntity.id
  // Directories stored by the last change; null when nothing was stored or the change failed
  var seenDirectories: Set<FileAddress>? = null
  // The configurator side yields a Set and the settings side a List; adding them gives a Set, so a
  // directory reported by both appears once.
  queryProjectDirectoriesFromConfigurator(projectConfiguratorEntity)
    .combine(queryProjectDirectoriesByConfiguratorFromSettings(projectConfiguratorEntity)) { fromConfigurator, fromSettings ->
      fromConfigurator.combine(fromSettings) { configuratorDirectories, settingsDirectories ->
        configuratorDirectories + settingsDirectories
      }
    }
    .collectLatestMatch { directories ->
      if (directories == seenDirectories) {
        ProjectRootConfiguratorWorker.logger.debug { "Project roots unchanged for $configuratorId $directories" }
      } else {
        ProjectRootConfiguratorWorker.logger.debug { "Project roots discovered for $configuratorId $directories" }
      }
      val result = runCatching {
        change {
          UpdateConfiguratorDirectories(directories, configuratorId, projectConfiguratorEntity)(this)
        }
      }
      val seen = result.getOrNull()
      ProjectRootConfiguratorWorker.logger.trace { "Project roots seen for $configuratorId $seen" }
      // Assigned before the failure is rethrown, so a failed change leaves null and the next
      // emission is logged as discovered.
      seenDirectories = seen
      result.getOrThrow()
    }
}

/**
 * Reads every toolchains setting from a project-level settings file. Each array element that
 * decodes as ProjectSettings and names this configurator's id contributes one directory relative
 * to that file's location.
 */
private fun queryProjectDirectoriesByConfiguratorFromSettings(projectConfiguratorEntity: ProjectConfiguratorEntity): Flow<Match<List<FileAddress>>> =
  query {
    FileSettingsPropertyEntity.keyAttr.entities(toolchainsSettings.key).flatMap {
      when (val location = it.fileEntity.location) {
        is SettingsFileLocation.Project -> {
          val projectDirectory = location.file
          try {
            it.value.jsonArray.mapNotNull { element ->
              try {
                val foldersSetting = lenientJson.decodeFromJsonElement(ProjectSettings.serializer(), element)
                if (projectConfiguratorEntity.id != foldersSetting.name) {
                  null
                } else {
                  val path = foldersSetting.path
                  // A null path means the location itself; otherwise both separators split it, so
                  // "src\app" and "src/app" both give child(src, app).
                  if (path == null) projectDirectory else projectDirectory.child(path.split('\\', '/'))
                }
              } catch (e: Exception) {
                ProjectRootConfiguratorWorker.logger.debug { "Failed to parse a toolchain record $element: $e" }
                null
              }
            }
          } catch (e: IllegalArgumentException) {
            // jsonArray throws IllegalArgumentException for a non-array value, and the whole
            // setting then yields no directories.
            ProjectRootConfiguratorWorker.logger.warn { "The toolchain setting value should be an array: $e" }
            emptyList()
          }
        }
        else -> emptyList()
      }
    }
  }.matchesFlow()

/**
 * Runs ServeProjectRootAction inside durable for each configurator and root pair that passes
 * ActiveRootFilter.
 */
suspend fun serveProjectRoots() {
  ProjectConfiguratorEntity.each()
    .flatMap(ProjectConfiguratorRoots)
    .filter(ActiveRootFilter)
    .launchOnEach { (projectConfiguratorEntity, root) ->
      durable {
        ServeProjectRootAction(projectConfiguratorEntity, root)()
      }
    }
}

/**
 * For the latest set of this configurator's watchers, unions their directory sets whenever any one
 * of them emits.
 */
private fun queryProjectDirectoriesFromConfigurator(projectConfiguratorEntity: ProjectConfiguratorEntity): Flow<Match<Set<FileAddress>>> =
  query { ProjectRootWatcherEntity.projectConfiguratorEntityAttr.entities(projectConfiguratorEntity) }
    .matchesFlow()
    .flatMapMatchLatestMatch { watchers ->
      combine(watchers.map { queryProjectDirectoriesFromConfigurator(it) }) { matches ->
        matches.reduce { acc, match -> acc.combine(match) { a, b -> a + b } }
      }
    }

private fun queryProjectDirectoriesFromConfigurator(watcher: ProjectRootWatcherEntity): Flow<Match<Set<FileAddress>>> {
  val configurator = watcher.projectConfiguratorEntity
  val root = watcher.sharedWorkspaceRootEntity
  // Matches only while the watcher's state is ScanCompleted.
  val newFilesQuery = queryNotNull {
    (watcher.state as? ProjectRootWatcherEntity.State.ScanCompleted)?.let { (newFiles) -> newFiles }
  }
  val globMatchersQuery = query {
    querySettings(ignoredProjectGlobs, root.dirAddress)
  }
  return newFilesQuery.product(globMatchersQuery)
    .mapNotNull { (newFiles, globs) ->
      // All ignore globs are joined into one case-insensitive alternation
      val exclusions = Regex(globs.joinToString("|") { glob -> glob.joinToString('/') }, RegexOption.IGNORE_CASE)
      val (found, ignored) = newFiles.partition { file -> !exclusions.matches(file.path.joinToString('/')) }
      ProjectRootConfiguratorWorker.logger.debug {
        "Update ${configurator.id} for $root, new file set: $found, ignored: $ignored, globs: $globs"
      }
      Triple(configurator, root, found)
    }
    .matchesFlow()
    .flatMapMatchLatestMatch { (configurator, root, found) ->
      (if (found.isNotEmpty())
        configurator.configurator.watchProjectDirectories(found.toSet(), root)
      else
        emptyFlow()).onEmpty {
        emit(Match.of(emptySet()))
      }
    }
}

/**
 * Each adhoc-only root for which AdhocRootParentPair returns a pair runs
 * MoveAdhocRootConfigurators with its parent in a change; a null result skips the root.
 */
suspend fun collapseAdhocOnlyRoots() =
  SharedProjectRootEntity.each()
    .filter { project -> HasOnlyAdhocConfigurators(project) }
    .mapNotNull { adhocOnlyRoot ->
      AdhocRootParentPair(adhocOnlyRoot)
    }
    .collect { (adhocOnlyRoot, parentRoot)  ->
      ProjectRootConfiguratorWorker.logger.info {
        "Merging adhoc-only root $adhocOnlyRoot ${adhocOnlyRoot.tag} into parent $parentRoot ${parentRoot.tag}"
      }
      change {
        MoveAdhocRootConfigurators(adhocOnlyRoot, parentRoot)(this)
      }
    }
