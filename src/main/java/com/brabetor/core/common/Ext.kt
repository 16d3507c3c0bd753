/*
 * Small helpers for time in milliseconds, URL checks and writing one Realm object in its own
 * transaction.
 */
package com.brabetor.core.common

import android.util.Patterns
import android.webkit.URLUtil
import io.realm.Realm
import io.realm.RealmObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun now(): Long = System.currentTimeMillis()

/** Formats these milliseconds in the default locale and time zone. */
fun Long.formatToPattern(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(this))

/** Milliseconds to seconds. */
fun Long.toSeconds(): Long = this / 1000

/**
 * Needs an http or https scheme, and the whole string must match the web URL pattern, so a bare
 * host fails.
 */
fun String.isValidUrl(): Boolean =
    (URLUtil.isHttpUrl(this) || URLUtil.isHttpsUrl(this)) && Patterns.WEB_URL.matcher(this).matches()

/** Runs block in a transaction on the default Realm, then stores this object. */
fun <T : RealmObject> T.updateMe(block: (Realm, T) -> Unit) {
    // Uses a fresh instance closed in finally, so callers need no open Realm of their own.
    val realm = Realm.getDefaultInstance()
    try {
        realm.executeTransaction {
            // block runs first, so its changes are part of what insertOrUpdate stores.
            block(it, this)
            it.insertOrUpdate(this)
        }
    } finally {
        realm.close()
    }
}
