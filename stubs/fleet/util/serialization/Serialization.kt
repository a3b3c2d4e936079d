// Stand-in of the host's lenient JSON settings.
package fleet.util.serialization

import kotlinx.serialization.json.Json

val lenientJson = Json {
  isLenient = true
  ignoreUnknownKeys = true
}
