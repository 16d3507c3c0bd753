/*
 * Upgrades a stored Realm schema one step at a time. Each if-block moves the local version counter
 * forward, so a file at version 0 passes through all three blocks in order.
 */
package com.brabetor.core

import com.brabetor.core.common.Utils

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

class CoreMigration : RealmMigration {

    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {

        val schema = realm?.schema
        var version = oldVersion

        if (version == 0L) {
            schema?.let {
                it["Epg"]?.addField("jobId", Int::class.java)
            }
            version++
        }

        if (version == 1L) {
            // Version 1 needs no schema change, so the counter just advances to 2.
            version++
        }

        if (version == 2L) {
            // Stored Epg rows are cleared and the saved update time is reset to 0 before the Epg
            // schema is reshaped.
            realm?.delete("Epg")
            Utils.saveEpgUpdateTime(0)

            schema?.let {
                // url is required and is the primary key, so each PlayerPosition row is keyed by
                // its url.
                it.create("PlayerPosition")
                    ?.addField("url", String::class.java, FieldAttribute.REQUIRED)
                    ?.addPrimaryKey("url")
                    ?.addField("position", Long::class.java)
                    ?.addField("percent", Int::class.java)
            }

            schema?.let {
                it["Category"]?.addField("order", Int::class.java)
            }

            schema?.let {
                // The single channel field is replaced by a list of Stream links, and the old
                // channel values are not carried over.
                it["Epg"]
                    ?.addRealmListField("channels", it["Stream"])
                    ?.removeField("channel")
            }
        }
    }

}
