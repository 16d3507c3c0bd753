/*
 * The account part of the login answer, saved by Utils as JSON.
 */
package com.brabetor.core.data

import com.google.gson.annotations.SerializedName

/** The panel's user_info; expDate is in seconds, 0 means unlimited. */
class UserInfo {
    @SerializedName("username")
    var username: String = ""
    @SerializedName("password")
    var password: String = ""
    @SerializedName("auth")
    var auth: Int = 0
    @SerializedName("status")
    var status: String = ""
    @SerializedName("exp_date")
    var expDate: Long = 0
    @SerializedName("max_connections")
    var maxConnections: Int = 0
    /**
     * Has no SerializedName, so Gson reads and writes it under its field name.
     */
    var rememberMe: Boolean = false
}
