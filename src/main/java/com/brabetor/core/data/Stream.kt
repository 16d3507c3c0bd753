/*
 * Realm model for a panel channel or movie, read by Gson from the panel lists, with builders for
 * its playback URL.
 */
package com.brabetor.core.data

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A live channel (streamType "live") or a movie ("movie"). */
open class Stream(
    @PrimaryKey
    @SerializedName("stream_id")
    open var streamId: Int = 0,
    @SerializedName("num")
    open var num: Int = 0,
    @SerializedName("name")
    open var name: String = "",
    @SerializedName("stream_type")
    open var streamType: String? = "",
    @SerializedName("stream_icon")
    open var streamIcon: String? = "",
    @SerializedName("epg_channel_id")
    open var epgChannelId: String? = "",
    @SerializedName("category_id")
    open var categoryId: Int = 0,
    @SerializedName("tv_archive")
    open var tvArchive: Int = 0,
    @SerializedName("container_extension")
    open var containerExtension: String? = "",
    open var isFavorite: Boolean = false
) : RealmObject() {

    /**
     * Live URL made of base URL, "live", username, password, then streamId with the caller's
     * format; streamId 42 with format "ts" ends in "/42.ts".
     */
    fun channelUrl(user: UserInfo, server: ServerInfo, format: String) =
        "${server.urlWithPort()}live/${user.username}/${user.password}/$streamId.$format"

    /**
     * Movie URL uses the movie path and the stored containerExtension instead of a chosen format.
     */
    fun channelUrl(user: UserInfo, server: ServerInfo) =
        "${server.urlWithPort()}movie/${user.username}/${user.password}/$streamId.$containerExtension"
}
