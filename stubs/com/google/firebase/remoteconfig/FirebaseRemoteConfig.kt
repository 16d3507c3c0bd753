// Stands in for Firebase Remote Config: a config server that serves the values set as defaults from an XML resource.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private var fetched: Map<String, String>? = null
    private var active: Map<String, String> = emptyMap()

    /**
     * Settings are ignored here, where Firebase applies them.
     */
    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {}

    /** Reads `<defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>`. */
    fun setDefaults(resourceId: Int) {
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        app.resources.getXml(resourceId).use { parser ->
            var tag: String? = null
            var key: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> tag = parser.name
                    XmlPullParser.END_TAG -> tag = null
                    XmlPullParser.TEXT -> when (tag) {
                        "key" -> key = parser.text
                        "value" -> key?.let { defaults[it] = parser.text }
                    }
                }
            }
        }
    }

    /** The server's values are the defaults, so a fetch succeeds at once. */
    fun fetch(cacheExpirationSeconds: Long): Task<Void> {
        // The expiration is ignored and the values always equal the defaults, while Firebase
        // reuses a fetch younger than the expiration.
        fetched = HashMap(defaults)
        return Task(null)
    }

    fun activateFetched(): Boolean {
        active = fetched ?: return false
        fetched = null
        return true
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        fun getInstance() = instance
    }
}
