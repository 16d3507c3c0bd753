/*
 * The server host and port from the login, which form the base URL for panel calls.
 */
package com.brabetor.core.data

import com.google.gson.annotations.SerializedName

class ServerInfo(
    @SerializedName("url")
    var url: String = "",
    @SerializedName("port")
    var port: String = ""
) {
    fun urlWithPort() = "http://$url:$port/"
}
