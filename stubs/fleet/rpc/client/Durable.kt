// Stand-in of the host's RPC client: calls reach in-process services, so no connection can be lost to retry.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T = coroutineScope { body() }
