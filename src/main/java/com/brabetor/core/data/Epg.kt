/*
 * Represents one programme-guide entry that Gson fills from JSON and Realm stores under its `id`
 * key. It derives viewing data from its own timestamps. `isCurrent` and `getProgress` compare
 * `startTimestamp` and `stopTimestamp` with `System.currentTimeMillis()`, so those fields are read
 * as milliseconds. `catchupUrl` combines the entry's times with the server, user and channel data
 * to build a timeshift link.
 */
package com.brabetor.core.data

import com.google.gson.annotations.SerializedName
import com.brabetor.core.AutoMigration
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.common.toSeconds
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class Epg(
    @PrimaryKey
    @SerializedName("id")
    open var id: String = "",
    @SerializedName("title")
    open var title: String? = "",
    @SerializedName("start")
    open var start: String = "",
    @SerializedName("end")
    open var end: String = "",
    @SerializedName("description")
    open var description: String = "",
    @SerializedName("channel_id")
    open var channelId: String? = "",
    @SerializedName("start_timestamp")
    open var startTimestamp: Long = 0L,
    @SerializedName("stop_timestamp")
    open var stopTimestamp: Long = 0L,
    @Deprecated(message = "Use new channels field to eliminate duplicate channels issue")
    @Ignore
    var channel: Stream? = null,
    @AutoMigration.MigratedList(listType = Stream::class)
    var channels: RealmList<Stream> = RealmList(),
    var recordingPath:String?=null,
    var jobId: Int = -1
) : RealmObject() {

    /**
     * Returns null when no channel is given or found, such as with an empty `channels` list, or
     * when the channel's `tvArchive` is not 1. The duration is the difference of the two
     * `toSeconds` values divided by 60; for example, 5400 gives 90.
     */
    fun catchupUrl(serverInfo: ServerInfo, userInfo: UserInfo, channel: Stream? = this.channels.firstOrNull()): String? {
        channel?.let {
            if (it.tvArchive == 1) {
                return String.format(
                    "http://%s:%s/streaming/timeshift.php?username=%s&password=%s&stream=%s&start=%s&duration=%s",
                    serverInfo.url,
                    serverInfo.port,
                    userInfo.username,
                    userInfo.password,
                    it.streamId,
                    startTimestamp.formatToPattern("yyyy-MM-dd:HH-mm"),
                    (stopTimestamp.toSeconds() - startTimestamp.toSeconds()) / 60
                )
            }
        }
        return null
    }

    fun isCurrent(): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        // Both bounds are inclusive, so an entry counts as current at exactly its start or its
        // stop instant.
        return startTimestamp <= currentTimeMillis && stopTimestamp >= currentTimeMillis
    }

    /**
     * Percentage of the entry elapsed, truncated toward zero. For example, start 0, stop 3600000
     * and now 900000 give 25. The result is not clamped, so it is negative before the start and
     * above 100 after the stop.
     */
    fun getProgress(): Int {
        val totalTime = (stopTimestamp - startTimestamp).toDouble()
        val currentTime = (System.currentTimeMillis() - startTimestamp).toDouble()
        // Ratio is narrowed to float before scaling to a percentage
        val percentage = (currentTime / totalTime).toFloat() * 100
        return percentage.toInt()
    }

    override fun toString(): String {
        return "Start $start End $end StartTimeStamp $startTimestamp StopTimeStamp $stopTimestamp"
    }
}
