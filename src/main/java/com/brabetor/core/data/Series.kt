package com.brabetor.core.data

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** order is the position in the panel's list. */
open class Series(
    @PrimaryKey
    @SerializedName("series_id")
    open var seriesId: Int = 0,
    @SerializedName("name")
    open var name: String = "",
    @SerializedName("cover")
    open var cover: String? = "",
    @SerializedName("plot")
    open var plot: String? = "",
    @SerializedName("cast")
    open var cast: String? = "",
    @SerializedName("director")
    open var director: String? = "",
    @SerializedName("genre")
    open var genre: String? = "",
    @SerializedName("category_id")
    open var categoryId: Int = 0,
    open var order: Int = 0,
    open var isFavorite: Boolean = false
) : RealmObject()
