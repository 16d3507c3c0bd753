// Stands in for Realm's model annotations (io.realm.annotations); the in-memory store reads PrimaryKey.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

/**
 * fieldsOf does not skip fields marked with this, so queries on them work here, unlike Realm.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Ignore
