package com.brabetor.core.data

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** type is the list it belongs to ("live", "movie", "series"); id is "type-categoryId". */
open class Category(
    @PrimaryKey
    open var id: String = "",
    @SerializedName("category_id")
    open var categoryId: Int = 0,
    @SerializedName("category_name")
    open var categoryName: String? = "",
    open var order: Int = 0,
    open var type: String = ""
) : RealmObject()
