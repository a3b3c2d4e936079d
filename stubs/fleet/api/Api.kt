// Stand-in of the host's API types: hosts, file addresses, RPC results and build progress.
package fleet.api

import fleet.common.WorkspaceScope
import kotlinx.serialization.Serializable
import java.nio.file.Path

@Serializable
data class HostId(val id: String) {
  fun workspaceScopes(): List<WorkspaceScope> = WorkspaceScope.of(this)
  override fun toString() = id
}

@Serializable
data class FsPath(val components: List<String>) {
  fun joinToString(separator: Char): String = components.joinToString(separator.toString())
  override fun toString() = "/" + joinToString('/')
}

@Serializable
data class FileAddress(val hostId: HostId, val path: FsPath) {
  val parent: FileAddress get() = FileAddress(hostId, FsPath(path.components.dropLast(1)))
  val name: String get() = path.components.lastOrNull() ?: ""

  fun toNioPath(): Path = Path.of(path.toString())
  override fun toString() = "$hostId:$path"

  companion object {
    fun of(hostId: HostId, file: Path): FileAddress =
      FileAddress(hostId, FsPath(file.toAbsolutePath().normalize().map { it.toString() }))
  }
}

fun FileAddress.child(segments: List<String>): FileAddress =
  FileAddress(hostId, FsPath(path.components + segments.filter { it.isNotEmpty() }))

fun FileAddress.startsWith(prefix: FileAddress): Boolean =
  hostId == prefix.hostId && path.components.size >= prefix.path.components.size &&
  path.components.subList(0, prefix.path.components.size) == prefix.path.components

sealed class RpcResult<out T, out E> {
  data class Success<T>(val value: T) : RpcResult<T, Nothing>()
  data class Failure<E>(val error: E) : RpcResult<Nothing, E>()
}

fun <E> RpcResult<*, E>.errorOrNull(): E? = (this as? RpcResult.Failure<E>)?.error

/** One build import that a backend ran for the project at [configFileAddress]. */
data class BuildProgressDescriptor(val id: String, val type: String, val configFileAddress: FileAddress)
