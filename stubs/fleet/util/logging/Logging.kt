// Stand-in of the host's logging: lines go to standard error, at a level set for each logger name prefix.
package fleet.util.logging

import kotlin.reflect.KClass

enum class Level { TRACE, DEBUG, INFO, WARN, ERROR }

class KLogger(val name: String) {
  private fun enabled(level: Level) = level >= KLoggers.levelOf(name)
  val isDebugEnabled get() = enabled(Level.DEBUG)
  val isInfoEnabled get() = enabled(Level.INFO)

  fun log(level: Level, message: () -> Any?, error: Throwable? = null) {
    if (enabled(level)) KLoggers.sink("$level ${name.substringAfterLast('.')}: ${message()}" + (error?.let { " ($it)" } ?: ""))
  }

  fun trace(message: () -> Any?) = log(Level.TRACE, message)
  fun debug(message: () -> Any?) = log(Level.DEBUG, message)
  fun info(message: () -> Any?) = log(Level.INFO, message)
  fun warn(message: () -> Any?) = log(Level.WARN, message)
  fun error(error: Throwable?, message: () -> Any?) = log(Level.ERROR, message, error)
  fun debug(message: String) = debug { message }
  fun info(message: String) = info { message }
}

object KLoggers {
  /** Levels by logger name prefix; the longest prefix that matches wins. */
  val levels = mutableMapOf("" to Level.INFO)
  var sink: (String) -> Unit = { System.err.println(it) }

  fun levelOf(name: String): Level = levels.filterKeys { name.startsWith(it) }.maxBy { it.key.length }.value
  fun logger(kClass: KClass<*>): KLogger = KLogger(kClass.qualifiedName ?: kClass.toString())
}

inline fun <reified T : Any> logger(): KLogger = KLoggers.logger(T::class)
