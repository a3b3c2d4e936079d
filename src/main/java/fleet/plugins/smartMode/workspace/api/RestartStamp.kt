/*
 * Counter value; inc returns a new stamp one higher.
 */
package fleet.plugins.smartMode.workspace.api

data class RestartStamp(val value: Long) {
  fun inc(): RestartStamp = RestartStamp(value + 1)
}
