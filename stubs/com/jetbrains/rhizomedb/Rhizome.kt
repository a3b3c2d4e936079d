// Stand-in of the host's entity store: an in-memory store with types, attributes, refs, look-ups and changes.
package com.jetbrains.rhizomedb

import fleet.kernel.Durable
import fleet.util.UID
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Int

interface Entity {
  val eid: EID
}

enum class Indexing { NOT_INDEXED, INDEXED, UNIQUE }

enum class RefFlags { CASCADE_DELETE, CASCADE_DELETE_BY }

abstract class Attribute<E : Entity, T>(val name: String, val indexing: Indexing, val refFlags: Set<RefFlags>, val isRef: Boolean) {
  override fun toString() = name
}

abstract class SingleAttribute<E : Entity, T>(name: String, indexing: Indexing, refFlags: Set<RefFlags>, isRef: Boolean) :
  Attribute<E, T>(name, indexing, refFlags, isRef)

class Required<E : Entity, T>(name: String, indexing: Indexing = Indexing.NOT_INDEXED, refFlags: Set<RefFlags> = emptySet(), isRef: Boolean = false) :
  SingleAttribute<E, T>(name, indexing, refFlags, isRef) {
  operator fun getValue(thisRef: E, property: KProperty<*>): T = thisRef.getRequired(this)
}

class Optional<E : Entity, T : Any>(name: String, indexing: Indexing = Indexing.NOT_INDEXED, refFlags: Set<RefFlags> = emptySet(), isRef: Boolean = false) :
  SingleAttribute<E, T>(name, indexing, refFlags, isRef) {
  @Suppress("UNCHECKED_CAST")
  operator fun getValue(thisRef: E, property: KProperty<*>): T? = Db.state[thisRef.eid]?.values?.get(this) as T?
}

class Many<E : Entity, T : Any>(name: String, indexing: Indexing = Indexing.NOT_INDEXED) :
  Attribute<E, T>(name, indexing, emptySet(), false) {
  @Suppress("UNCHECKED_CAST")
  operator fun getValue(thisRef: E, property: KProperty<*>): Set<T> = Db.state[thisRef.eid]?.values?.get(this) as Set<T>? ?: emptySet()
}

abstract class EntityType<E : Entity>(val entityClass: KClass<E>, internal val ctor: (EID) -> E) {
  internal val required = mutableListOf<Required<E, *>>()

  /**
   * The serializer argument is ignored here: this stub keeps values as plain objects in memory and
   * never encodes them, unlike rhizomedb, which uses the attribute's serializer to encode its
   * values.
   */
  fun <T> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Required<E, T> =
    Required<E, T>(name, indexing).also { required += it }
  fun <T : Any> optionalValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Optional<E, T> =
    Optional(name, indexing)
  fun <T : Any> manyValues(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Many<E, T> =
    Many(name, indexing)
  fun <T : Any> requiredTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Required<E, T> =
    Required<E, T>(name, indexing).also { required += it }
  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): Required<E, T> =
    Required<E, T>(name, Indexing.INDEXED, flags.toSet(), isRef = true).also { required += it }
  fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags): Optional<E, T> =
    Optional(name, Indexing.INDEXED, flags.toSet(), isRef = true)

  @Suppress("UNCHECKED_CAST")
  fun all(): Set<E> = Db.state.values.filter { it.type === this }.mapTo(LinkedHashSet()) { it.entity as E }
  fun singleOrNull(): E? = all().singleOrNull()
  fun single(): E = all().single()

  override fun toString(): String = entityClass.simpleName ?: "EntityType"
}

class EntityBuilder<E : Entity> internal constructor(private val scope: ChangeScope, private val entity: E) {
  operator fun <T> set(attribute: SingleAttribute<E, T>, value: T) = scope.set(entity, attribute, value)
}

internal data class Record(
  val entity: Entity,
  val type: EntityType<*>,
  val part: Int,
  val values: PersistentMap<Attribute<*, *>, Any>,
  val cascade: PersistentSet<Entity> = persistentSetOf(),
)

/** The one store of the stand-in host; changes run on [dispatcher], one at a time, and wake the [listeners]. */
object Db {
  const val LOCAL_PART = 0
  const val SHARED_PART = 1

  @Volatile
  internal var state: PersistentMap<EID, Record> = persistentHashMapOf()
  private var lastEid = 0
  private val types = HashSet<EntityType<*>>()
  internal val listeners = LinkedHashSet<() -> Unit>()
  lateinit var dispatcher: CoroutineDispatcher
    private set

  fun reset(dispatcher: CoroutineDispatcher) {
    this.dispatcher = dispatcher
    state = persistentHashMapOf()
    types.clear()
    listeners.clear()
  }

  fun register(entityTypes: List<EntityType<*>>) {
    types += entityTypes
  }

  /** Runs [body] as one change: on a failure every write of it is undone; then the listeners re-evaluate. */
  fun <S : ChangeScope, T> transact(scope: S, body: S.() -> T): T {
    val before = state
    val result = try {
      scope.body()
    }
    catch (e: Throwable) {
      state = before
      throw e
    }
    for (listener in listeners.toList()) {
      if (listener in listeners) listener()
    }
    return result
  }

  internal fun <E : Entity> create(type: EntityType<E>, part: Int): E {
    check(type in types) { "entity type $type is not registered" }
    val entity = type.ctor(++lastEid)
    state = state.put(entity.eid, Record(entity, type, part, persistentHashMapOf<Attribute<*, *>, Any>().put(Durable.id, UID.random())))
    return entity
  }

  internal fun update(entity: Entity, f: (Record) -> Record) {
    val record = state[entity.eid] ?: throw NoSuchElementException("$entity does not exist")
    state = state.put(entity.eid, f(record))
  }
}

open class ChangeScope internal constructor(internal val part: Int) {
  fun <E : Entity> new(type: EntityType<E>, build: (EntityBuilder<E>) -> Unit = {}): E {
    val entity = Db.create(type, part)
    build(EntityBuilder(this, entity))
    val values = Db.state.getValue(entity.eid).values
    type.required.firstOrNull { it !in values }?.let { throw IllegalArgumentException("$type.new: ${it.name} is required") }
    return entity
  }

  @JvmName("newOf")
  fun <E : Entity> EntityType<E>.new(build: (EntityBuilder<E>) -> Unit): E = new(this, build)

  operator fun <E : Entity, T> set(entity: E, attribute: SingleAttribute<E, T>, value: T) {
    if (attribute.indexing == Indexing.UNIQUE && entities(attribute, value).any { it != entity }) {
      throw IllegalStateException("${attribute.name}=$value is unique and already taken")
    }
    Db.update(entity) { it.copy(values = it.values.put(attribute, value as Any)) }
  }

  @JvmName("setOn")
  operator fun <E : Entity, T> E.set(attribute: SingleAttribute<E, T>, value: T) = set(this, attribute, value)

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity, T : Any> add(entity: E, attribute: Many<E, T>, value: T) = Db.update(entity) {
    it.copy(values = it.values.put(attribute, (it.values[attribute] as Set<T>? ?: emptySet()) + value))
  }

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity, T : Any> remove(entity: E, attribute: Many<E, T>, value: T) = Db.update(entity) {
    it.copy(values = it.values.put(attribute, (it.values[attribute] as Set<T>? ?: emptySet()) - value))
  }

  /** Deletes the entity with what cascades from it; refs to it that do not cascade are retracted. */
  fun delete(entity: Entity) {
    val record = Db.state[entity.eid] ?: return
    Db.state = Db.state.remove(entity.eid)
    for (eid in Db.state.keys.toList()) {
      val other = Db.state[eid] ?: continue
      for ((attribute, value) in other.values) {
        if (!attribute.isRef || value != entity) continue
        if (RefFlags.CASCADE_DELETE_BY in attribute.refFlags) {
          delete(other.entity)
        }
        else Db.state[eid]?.let { Db.state = Db.state.put(eid, it.copy(values = it.values.remove(attribute))) }
      }
    }
    for ((attribute, value) in record.values) {
      if (attribute.isRef && RefFlags.CASCADE_DELETE in attribute.refFlags) delete(value as Entity)
    }
    record.cascade.forEach { delete(it) }
  }

  fun <T> withDefaultPart(part: Int, body: ChangeScope.() -> T): T = ChangeScope(part).body()

  internal fun cascade(from: Entity, to: Entity) = Db.update(from) { it.copy(cascade = it.cascade.add(to)) }
}

@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> entities(attribute: Attribute<E, T>, value: T): Set<E> =
  Db.state.values.filterTo(LinkedHashSet()) { record ->
    val stored = record.values[attribute]
    if (attribute is Many<*, *>) (stored as Set<Any?>?)?.contains(value) == true else stored != null && stored == value
  }.mapTo(LinkedHashSet()) { it.entity as E }

@JvmName("entitiesOf")
fun <E : Entity, T> Attribute<E, T>.entities(value: T): Set<E> = entities(this, value)

fun <E : Entity, T> entity(attribute: Attribute<E, T>, value: T): E? = entities(attribute, value).firstOrNull()

fun Entity.exists(): Boolean = Db.state.containsKey(eid)

/** The store's part (local, shared or another) that holds the entity. */
fun Entity.part(): Int? = Db.state[eid]?.part

@Suppress("UNCHECKED_CAST")
fun <T> Entity.getRequired(attribute: Attribute<*, T>): T {
  val record = Db.state[eid] ?: throw NoSuchElementException("$this does not exist")
  if (!record.values.containsKey(attribute)) throw NoSuchElementException("$this has no ${attribute.name}")
  return record.values[attribute] as T
}
