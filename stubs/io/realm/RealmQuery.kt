// Stands in for Realm's queries and results (io.realm): filters and sorts the in-memory store's rows.
package io.realm

import java.util.concurrent.CopyOnWriteArrayList

/** A field name may be a dotted path through list or object fields; a row matches when any value on the path does. */
class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {
    private val tests = ArrayList<(Any) -> Boolean>()
    private var order: Comparator<Any>? = null

    private fun add(field: String, test: (Any?) -> Boolean) = apply { tests.add { row -> values(row, field).any(test) } }

    fun equalTo(field: String, value: String?, case: Case = Case.SENSITIVE) =
        add(field) { it == value || case == Case.INSENSITIVE && it is String && it.equals(value, true) }

    fun equalTo(field: String, value: Int) = add(field) { same(it, value) }

    fun equalTo(field: String, value: Boolean?) = add(field) { it == value }

    fun contains(field: String, value: String, case: Case = Case.SENSITIVE) =
        add(field) { it is String && it.contains(value, case == Case.INSENSITIVE) }

    private fun compare(field: String, value: Long, ok: (Int) -> Boolean) = add(field) { it is Number && ok(it.toLong().compareTo(value)) }

    fun greaterThan(field: String, value: Long) = compare(field, value) { it > 0 }

    fun greaterThan(field: String, value: Int) = greaterThan(field, value.toLong())

    fun lessThan(field: String, value: Long) = compare(field, value) { it < 0 }

    fun lessThan(field: String, value: Int) = lessThan(field, value.toLong())

    fun lessThanOrEqualTo(field: String, value: Long) = compare(field, value) { it <= 0 }

    fun isNotNull(field: String) = add(field) { it != null }

    fun `in`(field: String, values: Array<String>) = add(field) { it in values }

    fun sort(field: String, sort: Sort = Sort.ASCENDING) = order(field to sort)

    private fun order(vararg keys: Pair<String, Sort>) = apply {
        order = keys.map { (field, sort) ->
            Comparator<Any> { a, b ->
                val c = compareKeys(values(a, field).firstOrNull(), values(b, field).firstOrNull())
                if (sort == Sort.DESCENDING) -c else c
            }
        }.reduce { a, b -> a.thenComparing(b) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun matches(): List<E> = Store.read {
        val rows = Store.rows(clazz.simpleName).filter { row -> tests.all { it(row) } }
        (order?.let { rows.sortedWith(it) } ?: rows) as List<E>
    }

    fun findAll() = RealmResults(::matches)

    fun findFirst(): E? = matches().firstOrNull()

    fun count() = matches().size.toLong()
}

private fun values(row: Any, path: String): List<Any?> = path.split('.').fold(listOf<Any?>(row)) { acc, name ->
    acc.flatMap { v -> if (v is Collection<*>) v.map { read(it, name) } else listOf(read(v, name)) }
}

private fun read(obj: Any?, name: String): Any? = obj?.let {
    (fieldsOf(it.javaClass)[name] ?: throw IllegalArgumentException("Invalid field '$name' in ${it.javaClass.simpleName}")).get(it)
}

private fun same(a: Any?, b: Any?) = a == b || a is Number && b is Number && a.toLong() == b.toLong()

@Suppress("UNCHECKED_CAST")
private fun compareKeys(a: Any?, b: Any?): Int = when {
    a is String && b is String -> String.CASE_INSENSITIVE_ORDER.compare(a, b).takeIf { it != 0 } ?: a.compareTo(b)
    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
    else -> compareValues(a as Comparable<Any>?, b as Comparable<Any>?)
}

fun interface OrderedRealmCollectionChangeListener<T> {
    fun onChange(t: T, changeSet: OrderedCollectionChangeSet)
}

class OrderedCollectionChangeSet

/** A snapshot of a query's rows; while it has listeners, each commit re-runs the query and tells them. */
class RealmResults<E> internal constructor(private val query: () -> List<E>) : java.util.AbstractList<E>() {
    private var items = query()
    private val listeners = CopyOnWriteArrayList<OrderedRealmCollectionChangeListener<RealmResults<E>>>()

    override val size get() = items.size

    override fun get(index: Int) = items[index]

    /**
     * Any thread may add a listener here, while Realm throws on a thread without a looper.
     */
    fun addChangeListener(listener: OrderedRealmCollectionChangeListener<RealmResults<E>>) {
        listeners.add(listener)
        Store.watch(this)
    }

    internal fun refresh() {
        items = query()
        listeners.forEach { it.onChange(this, OrderedCollectionChangeSet()) }
    }
}
