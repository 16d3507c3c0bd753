/*
 * Serializable Gson model of one series episode. Its `channelUrl` builds the episode's stream link
 * from the server address, the user credentials, the episode `id` and `containerExtension`.
 */
package com.brabetor.core.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Episode(
    @SerializedName("id")
    var id: String = "",
    @SerializedName("title")
    var title: String = "",
    @SerializedName("container_extension")
    var containerExtension: String = "",
    @SerializedName("info")
    var info: VodInfo? = null,
    @SerializedName("custom_sid")
    var customSid: String = "",
    @SerializedName("added")
    var added: String = "",
    @SerializedName("season")
    var season: Int = 0,
    @SerializedName("direct_source")
    var directSource: String = ""
) : Serializable {
    /**
     * The `id` goes into the pattern through a Kotlin string template before `String.format` runs,
     * and the other five values fill the `%s` slots in order. For example, `id` "12" with
     * extension "mkv" makes a path ending in "/12.mkv".
     */
    fun channelUrl(userInfo: UserInfo, serverInfo: ServerInfo) =
        String.format(
            "http://%s:%s/series/%s/%s/$id.%s",
            serverInfo.url,
            serverInfo.port,
            userInfo.username,
            userInfo.password,
            containerExtension
        )
}
