// Stand-in of the host's typed open map: values under typed keys of one domain.
package fleet.util.openmap

class Key<Domain, V>(val name: String) {
  override fun toString() = name
}

data class SerializableOpenMap<Domain>(val entries: Map<Key<Domain, *>, Any> = emptyMap()) {
  @Suppress("UNCHECKED_CAST")
  operator fun <V> get(key: Key<Domain, V>): V? = entries[key] as V?
  fun <V : Any> assoc(key: Key<Domain, V>, value: V): SerializableOpenMap<Domain> = SerializableOpenMap(entries + (key to value))
}
