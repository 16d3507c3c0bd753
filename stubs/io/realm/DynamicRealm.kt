// Stands in for Realm's migration API (io.realm): schema calls record field names; delete clears a class's rows.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long)
}

class DynamicRealm internal constructor() {
    val schema = RealmSchema()

    fun delete(className: String) = Store.table(className).clear()
}

class RealmSchema internal constructor() {
    private val classes = HashMap<String, RealmObjectSchema>()

    operator fun get(className: String): RealmObjectSchema? = classes.getOrPut(className) { RealmObjectSchema(className) }

    fun create(className: String): RealmObjectSchema? = get(className)
}

class RealmObjectSchema internal constructor(val className: String) {
    val fieldNames = LinkedHashSet<String>()

    fun addField(name: String, type: Class<*>, vararg attributes: FieldAttribute) = apply { fieldNames += name }

    fun addPrimaryKey(name: String) = this

    fun addRealmListField(name: String, objectSchema: RealmObjectSchema?) = apply { fieldNames += name }

    fun removeField(name: String) = apply { fieldNames -= name }
}

enum class FieldAttribute { INDEXED, PRIMARY_KEY, REQUIRED }
