/*
 * Keeps the session in the core SharedPreferences: user and server info as Gson JSON strings, the
 * server URL, the playlist and EPG update times and a recording path. init() must run before any
 * other call, because prefs is lateinit. Writes use apply(), so they finish in the background.
 */
package com.brabetor.core.common

import android.content.Context
import android.content.SharedPreferences
import com.brabetor.core.data.ServerInfo
import com.brabetor.core.data.UserInfo
import com.google.gson.Gson

/** The saved login, server and update times, kept in the "core" SharedPreferences. */
object Utils {
    private const val USER = "user_info"
    private const val SERVER = "server"
    private const val SERVER_INFO = "server_info"
    private const val PLAYLIST_TIME = "playlist_update_time"
    private const val EPG_TIME = "epg_update_time"
    private const val RECORDING_PATH = "recording_path"

    /**
     * Shared with Core, which parses episodes with it.
     */
    internal val gson = Gson()
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("core", Context.MODE_PRIVATE)
    }

    fun saveUserInfo(u: UserInfo) = prefs.edit().putString(USER, gson.toJson(u)).apply()

    /**
     * With no saved login this returns an empty UserInfo, never null.
     */
    fun getUserInfo(): UserInfo =
        prefs.getString(USER, null)?.let { gson.fromJson(it, UserInfo::class.java) } ?: UserInfo()

    fun saveServer(url: String) = prefs.edit().putString(SERVER, url).apply()

    /**
     * Empty string when no server was saved.
     */
    fun getServer(): String = prefs.getString(SERVER, "") ?: ""

    fun saveServerInfo(s: ServerInfo) = prefs.edit().putString(SERVER_INFO, gson.toJson(s)).apply()

    fun getServerInfo(): ServerInfo =
        prefs.getString(SERVER_INFO, null)?.let { gson.fromJson(it, ServerInfo::class.java) } ?: ServerInfo()

    /**
     * 0 when no time was saved.
     */
    fun getPlaylistUpdateTime(): Long = prefs.getLong(PLAYLIST_TIME, 0)

    fun savePlaylistUpdateTime(t: Long) = prefs.edit().putLong(PLAYLIST_TIME, t).apply()

    /** The time of the last EPG update. */
    fun getEpgUpdateTime(): Long = prefs.getLong(EPG_TIME, 0)

    fun saveEpgUpdateTime(t: Long) = prefs.edit().putLong(EPG_TIME, t).apply()

    /**
     * clear() does not remove it, so the recording folder survives logout.
     */
    var recordingPath: String?
        get() = prefs.getString(RECORDING_PATH, null)
        set(value) = prefs.edit().putString(RECORDING_PATH, value).apply()

    /** Forgets the login and the update times, so the next start asks for a login and syncs anew. */
    fun clear() = prefs.edit().remove(USER).remove(SERVER).remove(SERVER_INFO)
        .remove(PLAYLIST_TIME).remove(EPG_TIME).apply()
}
