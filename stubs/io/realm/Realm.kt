// Stands in for Realm (io.realm): a small in-memory object store shared by the whole process.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class Realm private constructor() : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun beginTransaction() = Store.begin()

    fun commitTransaction() = Store.commit(true)

    fun cancelTransaction() = Store.cancel()

    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            cancelTransaction()
            throw e
        }
        commitTransaction()
    }

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(clazz)

    fun insertOrUpdate(obj: RealmObject) = Store.put(obj)

    fun insertOrUpdate(objects: Collection<RealmObject>) = objects.forEach { Store.put(it) }

    fun delete(clazz: Class<out RealmObject>) = Store.table(clazz.simpleName).clear()

    /**
     * Does nothing, so the instance stays usable after close, where Realm throws on any later use
     * of a closed instance.
     */
    override fun close() {}

    companion object {
        private var config = RealmConfiguration.Builder().build()

        /**
         * Ignores the context, and getDefaultInstance works without it, while Realm throws until
         * init has been called.
         */
        fun init(context: Context) {}

        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            config = configuration
        }

        fun getDefaultInstance(): Realm {
            Store.open(config)
            return Realm()
        }
    }
}

class RealmConfiguration private constructor(val schemaVersion: Long, val migration: RealmMigration?) {

    class Builder {
        private var version = 0L
        private var migration: RealmMigration? = null

        fun schemaVersion(version: Long) = apply { this.version = version }

        fun migration(migration: RealmMigration) = apply { this.migration = migration }

        fun build() = RealmConfiguration(version, migration)
    }
}

open class RealmObject

class RealmList<E> : ArrayList<E>()

enum class Case { SENSITIVE, INSENSITIVE }

enum class Sort { ASCENDING, DESCENDING }

private val fieldCache = ConcurrentHashMap<Class<*>, Map<String, Field>>()

/** Instance fields (Kotlin backing fields) by name, from the class up to RealmObject. */
internal fun fieldsOf(c: Class<*>): Map<String, Field> = fieldCache.getOrPut(c) {
    generateSequence(c) { it.superclass }.takeWhile { it != RealmObject::class.java && it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
        .associateBy { it.name }
}

/**
 * Rows by class name, each table keyed by the @PrimaryKey value. One lock guards it; a write
 * transaction holds the lock until commit or cancel, and cancel puts back the tables it changed.
 */
internal object Store {
    private val lock = ReentrantLock()
    private val tables = HashMap<String, LinkedHashMap<Any?, Any>>()
    private val saved = HashMap<String, LinkedHashMap<Any?, Any>>()
    private val watched = LinkedHashSet<RealmResults<*>>()
    private var version = 0L

    fun <T> read(block: () -> T): T = lock.withLock(block)

    /** Call under the lock. */
    fun rows(name: String): Collection<Any> = tables[name]?.values.orEmpty()

    fun begin() {
        check(!lock.isHeldByCurrentThread) { "The Realm is already in a write transaction" }
        lock.lock()
    }

    fun table(name: String): MutableMap<Any?, Any> {
        check(lock.isHeldByCurrentThread) { "Cannot modify the Realm outside of a write transaction" }
        val t = tables.getOrPut(name) { LinkedHashMap() }
        saved.getOrPut(name) { LinkedHashMap(t) }
        return t
    }

    fun put(obj: RealmObject) {
        val pk = fieldsOf(obj.javaClass).values.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        // Keeps the caller's object itself, so later changes to it show in queries, unlike Realm,
        // which copies it in.
        table(obj.javaClass.simpleName)[if (pk != null) pk.get(obj) else Any()] = obj
    }

    /** Results with listeners are refreshed and told on the main thread, as Realm does. */
    fun commit(notify: Boolean) {
        check(lock.isHeldByCurrentThread) { "Not in a write transaction" }
        saved.clear()
        val changed = if (notify) watched.toList() else emptyList()
        lock.unlock()
        if (changed.isNotEmpty()) Handler(Looper.getMainLooper()).post { changed.forEach { it.refresh() } }
    }

    fun cancel() {
        check(lock.isHeldByCurrentThread) { "Not in a write transaction" }
        tables.putAll(saved)
        saved.clear()
        lock.unlock()
    }

    fun watch(results: RealmResults<*>) = read { watched.add(results) }

    /** A store holding data at a lower schema version is migrated; an empty one takes the version. */
    fun open(config: RealmConfiguration) {
        if (lock.isHeldByCurrentThread) return // opened already, by the instance in a transaction
        begin()
        try {
            // A lower config version is accepted here, while Realm throws when the version is
            // below the stored one.
            if (version < config.schemaVersion && tables.values.any { it.isNotEmpty() }) {
                config.migration?.migrate(DynamicRealm(), version, config.schemaVersion)
            }
            version = maxOf(version, config.schemaVersion)
        } catch (e: Throwable) {
            cancel()
            throw e
        }
        commit(false)
    }
}
