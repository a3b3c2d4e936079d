// Stand-in of the host's small utilities.
package fleet.util

import kotlinx.serialization.Serializable
import java.util.Locale
import java.util.UUID

@Serializable
data class UID(val id: String) {
  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}

fun String.capitalizeLocaleAgnostic(): String = replaceFirstChar { it.titlecase(Locale.ROOT) }

/** The only element, null when there is none, and a failure when there are more. */
fun <T> Iterable<T>.singleOrNullOrThrow(): T? = when (count()) {
  0 -> null
  1 -> first()
  else -> throw IllegalArgumentException("more than one element: $this")
}
