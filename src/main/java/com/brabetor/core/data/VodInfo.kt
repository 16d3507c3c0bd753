package com.brabetor.core.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** An episode's "info". */
data class VodInfo(
    @SerializedName("movie_image")
    var movieImage: String? = null,
    @SerializedName("plot")
    var plot: String? = null,
    @SerializedName("duration_secs")
    var durationSecs: Int = 0,
    @SerializedName("duration")
    var duration: String? = null
) : Serializable
