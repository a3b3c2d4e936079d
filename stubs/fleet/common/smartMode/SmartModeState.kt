// Stand-in of the host's smart mode states.
package fleet.common.smartMode

enum class SmartModeState { IDLE, OFF, STARTING, RUNNING, STOPPING }
