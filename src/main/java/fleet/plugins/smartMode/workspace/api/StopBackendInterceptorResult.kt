/*
 * The two results that StopBackendInterceptor.run can return.
 */
package fleet.plugins.smartMode.workspace.api

enum class StopBackendInterceptorResult {
  CONTINUE,
  CANCEL,
}
