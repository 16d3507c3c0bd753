/*
 * The login answer's account and server parts, each null when missing.
 */
package com.brabetor.core.data

import com.google.gson.annotations.SerializedName

class LoginResponse(
    @SerializedName("user_info")
    var userInfo: UserInfo? = null,
    @SerializedName("server_info")
    var serverInfo: ServerInfo? = null
)
