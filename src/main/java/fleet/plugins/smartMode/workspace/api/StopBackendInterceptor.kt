/*
 * Takes a host, a root tag label and a restart flag, and returns CONTINUE or CANCEL.
 */
package fleet.plugins.smartMode.workspace.api

import fleet.api.HostId

fun interface StopBackendInterceptor {
  suspend fun run(host: HostId, rootTagLabel: String, restart: Boolean): StopBackendInterceptorResult
}
