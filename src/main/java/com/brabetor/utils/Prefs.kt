/*
 * Wraps the app's default SharedPreferences as typed settings: each getter reads one key with a
 * built-in default, and each setter writes that key and commits synchronously. If pref is null,
 * getters return their defaults and setters do nothing. The parental lock flag and its PIN live
 * under separate keys.
 */
package com.brabetor.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class Prefs(val context: Context?) {

    /**
     * Read once at construction; reassigning it redirects every property.
     */
    var pref: SharedPreferences? = PreferenceManager.getDefaultSharedPreferences(context)

    var timeformat: Int
        get() = pref?.getInt("time_format", 12) ?: 12
        set(value) {
            // commit() blocks until written; its success result is ignored, as in every setter
            // below.
            pref?.edit()?.putInt("time_format", value)?.commit()
        }

    var streamFormat : String
        get() = pref?.getString("stream_format", "ts") ?: "ts"
        set(format) {
            pref?.edit()?.putString("stream_format", format)?.commit()
        }

    var showAllChannelsInEpg: Boolean
        get() = pref?.getBoolean("show_all_channels", false) ?: false
        set(value) {
            pref?.edit()?.putBoolean("show_all_channels", value)?.commit()
        }

    var autoSyncPlaylist: Boolean
        get() = pref?.getBoolean("auto_sync_playlist", true) ?: true
        set(value) {
            pref?.edit()?.putBoolean("auto_sync_playlist", value)?.commit()
        }

    var autoSyncEpg: Boolean
        get() = pref?.getBoolean("auto_sync_epg", true) ?: true
        set(value) {
            pref?.edit()?.putBoolean("auto_sync_epg", value)?.commit()
        }

    var sort: Int
        get() = pref?.getInt("sort", 0) ?: 0
        set(value) {
            pref?.edit()?.putInt("sort", value)?.commit()
        }

    fun isParentalLockActivated(): Boolean {
        return pref?.getBoolean("parental_lock", false) ?: false
    }

    fun setParentalLock(isActivated: Boolean) {
        pref?.edit()?.putBoolean("parental_lock", isActivated)?.commit()
    }

    var autoStart: Boolean
        get() = pref?.getBoolean("auto_start", true) ?: true
        set(value) {
            pref?.edit()?.putBoolean("auto_start", value)?.commit()
        }

    var epgTimeshift : String
        get() = pref?.getString("epg_timeshift", "0") ?: "0"
        set(timeshift) {
            pref?.edit()?.putString("epg_timeshift", timeshift)?.commit()
        }

    var style : String
        get() = pref?.getString("style", "red") ?: "red"
        set(value){
            pref?.edit()?.putString("style", value)?.commit()
        }

    fun setParentalPassword(password: String) {
        pref?.edit()?.putString("parental_pin", password)?.commit()
    }

    fun isValidParentalPassword(password: String): Boolean {
        // Without a stored PIN the default "0000" is used, so "0000" passes until
        // setParentalPassword runs; if pref is null, old is null and no password matches.
        val old = pref?.getString("parental_pin", "0000")
        // Comparison ignores case, so "abCD" matches a stored "ABcd".
        return old.equals(password, true)
    }

}
