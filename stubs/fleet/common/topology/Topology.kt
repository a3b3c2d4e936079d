// Stand-in of the host's topology: the services that running backends offer, each with the host it runs on.
package fleet.common.topology

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId
import fleet.kernel.rete.Query
import fleet.kernel.rete.flatMap
import fleet.kernel.rete.query

/** Names a service api; an api's companion is its key. */
interface ServiceKey<T>

data class Endpoint(val runningOnHostId: HostId, val attributes: Map<String, String> = emptyMap())

data class ServiceProviderEntity(override val eid: Int) : Entity {
  val key: ServiceKey<*> by keyAttr
  val api: Any by apiAttr
  val endpoint: Endpoint by endpointAttr

  companion object : EntityType<ServiceProviderEntity>(ServiceProviderEntity::class, ::ServiceProviderEntity) {
    val keyAttr = requiredTransient<ServiceKey<*>>("key")
    val apiAttr = requiredTransient<Any>("api")
    val endpointAttr = requiredTransient<Endpoint>("endpoint")
  }
}

data class Service<T>(val api: T, val provider: ServiceProviderEntity)

@Suppress("UNCHECKED_CAST")
fun <T> services(key: ServiceKey<T>): List<Service<T>> =
  ServiceProviderEntity.all().filter { it.key == key }.map { Service(it.api as T, it) }

fun <T> each(key: ServiceKey<T>): Query<Service<T>> = query { services(key) }.flatMap { it }
