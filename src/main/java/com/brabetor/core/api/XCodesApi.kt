/*
 * Declares the panel endpoints, all relative to the base URL given to XCodesAdapter, whose
 * interceptor adds the credentials. Gson parses most answers into the data models. Series info
 * stays a raw JsonObject because Core.getEpisodes walks its season map itself. The XMLTV guide
 * comes back as an unparsed body for EpgService.
 */
package com.brabetor.core.api

import com.brabetor.core.data.Category
import com.brabetor.core.data.Epg
import com.brabetor.core.data.LoginResponse
import com.brabetor.core.data.Series
import com.brabetor.core.data.Stream
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface XCodesApi {
    /** url: the login API path with its own query, resolved against the base URL. */
    @GET
    fun login(@Url url: String): Observable<LoginResponse>

    /** action: get_live_categories, get_vod_categories or get_series_categories. */
    @GET("player_api.php")
    fun getCategories(@Query("action") action: String): Single<List<Category>>

    /** action: get_live_streams or get_vod_streams. */
    @GET("player_api.php")
    fun getStreams(@Query("action") action: String): Single<List<Stream>>

    @GET("player_api.php?action=get_series")
    fun getSeries(): Single<List<Series>>

    @GET("player_api.php?action=get_series_info")
    fun getSeriesInfo(@Query("series_id") seriesId: Int): Single<JsonObject>

    @GET("player_api.php?action=get_short_epg")
    fun getShortEpg(@Query("stream_id") streamId: Int, @Query("limit") limit: Int): Single<ShortEpg>

    @Streaming
    @GET("xmltv.php")
    fun getXmltv(): Single<ResponseBody>
}

/**
 * Wrapper for the listings of get_short_epg.
 */
class ShortEpg(
    @SerializedName("epg_listings")
    val epgListings: List<Epg> = emptyList()
)
