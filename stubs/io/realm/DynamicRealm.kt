// Stands in for Realm's migration API (io.realm): schema calls change nothing in the in-memory store; delete clears a class's rows.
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

    /**
     * Never null: unknown classes are made on demand, while Realm gives null for them.
     */
    operator fun get(className: String): RealmObjectSchema? = classes.getOrPut(className) { RealmObjectSchema(className) }

    fun create(className: String): RealmObjectSchema? = get(className)
}

class RealmObjectSchema internal constructor(val className: String) {
    fun addField(name: String, type: Class<*>, vararg attributes: FieldAttribute) = this

    fun addPrimaryKey(name: String) = this

    fun addRealmListField(name: String, objectSchema: RealmObjectSchema?) = this

    fun removeField(name: String) = this
}

enum class FieldAttribute { REQUIRED }
