/*
 * Holds an annotation that marks a list field with its element model type.
 */
package com.brabetor.core

import kotlin.reflect.KClass

class AutoMigration {
    /** Marks a list field and the model type its elements have. */
    annotation class MigratedList(val listType: KClass<*>)
}
