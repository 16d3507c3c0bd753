/*
 * Gives the screens one entry point to the panel API and the local Realm store. initialize() must
 * come first, because every network method reads the saved API through !!. Store reads run at call
 * time on one cached Realm and come back, wrapped in Single.just, as live results. Those results
 * belong to the thread that first opened the Realm and become invalid after release() or logout().
 * syncData() and the EPG service refill the store, and the finders, favourite toggles and
 * recording count read from it.
 */
package com.brabetor.core.api

import com.brabetor.core.common.Utils
import com.brabetor.core.common.now
import com.brabetor.core.data.Category
import com.brabetor.core.data.Episode
import com.brabetor.core.data.Epg
import com.brabetor.core.data.Series
import com.brabetor.core.data.Stream
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Case
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort

/** The panel API and the local store; store reads answer at once, network calls on io. */
object Core {
    /**
     * Set by initialize() and cleared by logout(); the network methods throw through !! while it
     * is null.
     */
    private var api: XCodesApi? = null
    /**
     * Cached read instance; every query below and its live results depend on it staying open.
     */
    private var realm: Realm? = null

    /** The default Realm, opened on first use and kept until release(). */
    private fun realm() = realm ?: Realm.getDefaultInstance().also { realm = it }

    fun initialize(api: XCodesApi) {
        this.api = api
    }

    /**
     * Closing invalidates every RealmResults and object handed out from the cached instance; the
     * next read opens a fresh one.
     */
    fun release() {
        realm?.close()
        realm = null
    }

    /**
     * Clears the saved prefs, the API and the cached Realm; the stored catalogue and programmes
     * stay in the database.
     */
    fun logout() {
        Utils.clear()
        api = null
        release()
    }

    /** Replaces the stored categories, streams and series with the panel's, keeping favourites. */
    fun syncData(): Completable = Completable.fromAction {
        // Runs synchronously on the subscribing thread and each panel call blocks, so subscribe
        // off the main thread.
        val xc = api!!
        // Each panel action maps to a stored type, with vod becoming movie; the id prefix keeps
        // equal panel ids from different lists apart, so vod category 5 is stored as "movie-5" and
        // live category 5 as "live-5".
        val categories = listOf("live" to "live", "vod" to "movie", "series" to "series").flatMap { (action, type) ->
            xc.getCategories("get_${action}_categories").blockingGet().onEachIndexed { i, c ->
                c.id = "$type-${c.categoryId}"
                // order keeps the panel's list position, which categories() sorts by.
                c.order = i
                c.type = type
            }
        }
        // Live and vod streams share one table and are told apart only by the streamType set here.
        val streams = xc.getStreams("get_live_streams").blockingGet().onEach { it.streamType = "live" } +
                xc.getStreams("get_vod_streams").blockingGet().onEach { it.streamType = "movie" }
        val series = xc.getSeries().blockingGet().onEachIndexed { i, s -> s.order = i }
        // Uses its own instance, closed in finally, so the write works on whatever thread runs the
        // action.
        val store = Realm.getDefaultInstance()
        try {
            // All panel data is fetched before the transaction, so a failed download leaves the
            // store untouched.
            store.executeTransaction { r ->
                val favStreams = r.where(Stream::class.java).equalTo("isFavorite", true).findAll().map { it.streamId }.toSet()
                val favSeries = r.where(Series::class.java).equalTo("isFavorite", true).findAll().map { it.seriesId }.toSet()
                streams.forEach { it.isFavorite = it.streamId in favStreams }
                series.forEach { it.isFavorite = it.seriesId in favSeries }
                // Deleting first drops items the panel no longer lists; insertOrUpdate alone would
                // keep them.
                r.delete(Category::class.java)
                r.delete(Stream::class.java)
                r.delete(Series::class.java)
                r.insertOrUpdate(categories)
                r.insertOrUpdate(streams)
                r.insertOrUpdate(series)
            }
        } finally {
            store.close()
        }
    }

    /**
     * The query runs now, not on subscription; the Single only carries the ready results.
     */
    private fun categories(type: String): Single<RealmResults<Category>> =
        Single.just(realm().where(Category::class.java).equalTo("type", type).sort("order").findAll())

    fun getLiveCategories() = categories("live")

    fun getMoviesCategories() = categories("movie")

    fun getSeriesCategories() = categories("series")

    /**
     * DEFAULT sorts by the caller's field (num for streams, order for series); the other two sort
     * by name.
     */
    private fun <E : RealmObject> RealmQuery<E>.order(sortOrder: SortOrder, default: String) = when (sortOrder) {
        SortOrder.DEFAULT -> sort(default)
        SortOrder.A_TO_Z -> sort("name", Sort.ASCENDING)
        SortOrder.Z_TO_A -> sort("name", Sort.DESCENDING)
    }

    /**
     * Channels or movies of one category; DEFAULT keeps the panel's num order.
     */
    fun getStreamsInCategory(categoryId: Int, sortOrder: SortOrder = SortOrder.DEFAULT): Single<RealmResults<Stream>> =
        Single.just(realm().where(Stream::class.java).equalTo("categoryId", categoryId).order(sortOrder, "num").findAll())

    fun getSeriesInCategory(categoryId: Int, sortOrder: SortOrder = SortOrder.DEFAULT): Single<RealmResults<Series>> =
        Single.just(realm().where(Series::class.java).equalTo("categoryId", categoryId).order(sortOrder, "order").findAll())

    /**
     * Primary-key lookup; null when the id is not stored.
     */
    fun getStream(id: Int): Stream? = realm().where(Stream::class.java).equalTo("streamId", id).findFirst()

    fun getSeries(id: Int): Series? = realm().where(Series::class.java).equalTo("seriesId", id).findFirst()

    /**
     * Next channel in the category by num, or null after the last; with nums 3, 7 and 12, num 7
     * gives 12.
     */
    fun getNextStream(num: Int, categoryId: Int): Stream? = realm().where(Stream::class.java)
        .equalTo("categoryId", categoryId).greaterThan("num", num).sort("num").findFirst()

    /**
     * Mirror of getNextStream, taking the largest smaller num, so 7 gives 3 and 3 gives null.
     */
    fun getPreviousStream(num: Int, categoryId: Int): Stream? = realm().where(Stream::class.java)
        .equalTo("categoryId", categoryId).lessThan("num", num).sort("num", Sort.DESCENDING).findFirst()

    fun toggleFavorite(stream: Stream) {
        // The flag is flipped inside the transaction and the object is written back by its primary
        // key.
        realm().executeTransaction {
            stream.isFavorite = !stream.isFavorite
            it.insertOrUpdate(stream)
        }
    }

    fun toggleFavorite(series: Series) {
        realm().executeTransaction {
            series.isFavorite = !series.isFavorite
            it.insertOrUpdate(series)
        }
    }

    /**
     * Case-insensitive substring match on the name, within one stream type.
     */
    private fun searchByType(q: String, type: String): Single<RealmResults<Stream>> = Single.just(
        realm().where(Stream::class.java).equalTo("streamType", type).contains("name", q, Case.INSENSITIVE).findAll()
    )

    fun searchStreams(q: String) = searchByType(q, "live")

    fun searchMovies(q: String) = searchByType(q, "movie")

    fun searchSeries(q: String): Single<RealmResults<Series>> =
        Single.just(realm().where(Series::class.java).contains("name", q, Case.INSENSITIVE).findAll())

    /** The series' episodes ("episodes" maps season to list), by season, then episode number. */
    fun getEpisodes(seriesId: Int): Single<List<Episode>> = api!!.getSeriesInfo(seriesId).map { info ->
        info.getAsJsonObject("episodes")?.entrySet().orEmpty().sortedBy { it.key.toIntOrNull() }.flatMap { season ->
            season.value.asJsonArray.sortedBy { it.asJsonObject["episode_num"]?.asInt }
                .map { Utils.gson.fromJson(it, Episode::class.java) }
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /** The panel's next programmes of a channel, with timestamps in milliseconds. */
    fun getShortEpg(streamId: Int): Single<List<Epg>> = api!!.getShortEpg(streamId, 4).map { epg ->
        epg.epgListings.onEach {
            // Panel times are in seconds while now() is in milliseconds, so 3,600 becomes
            // 3,600,000.
            it.startTimestamp *= 1000
            it.stopTimestamp *= 1000
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /** Live channels by num; unless showAllChannels, only those with stored programmes. */
    fun getAllEpg(showAllChannels: Boolean): Single<RealmResults<Stream>> {
        // Only live streams are listed.
        var query = realm().where(Stream::class.java).equalTo("streamType", "live")
        if (!showAllChannels) {
            // Distinct channel ids of all stored programmes; streams whose epgChannelId is not
            // among them are left out.
            val ids = realm().where(Epg::class.java).findAll().mapNotNull { it.channelId }.distinct()
            query = query.`in`("epgChannelId", ids.toTypedArray())
        }
        return Single.just(query.sort("num").findAll())
    }

    /** The programmes linked to the stream, by start time. */
    fun getProgrammes(stream: Stream): RealmResults<Epg> = realm().where(Epg::class.java)
        .equalTo("channels.streamId", stream.streamId).sort("startTimestamp").findAll()

    /** Programmes of the channel's EPG id, or of its name when it has no id. */
    private fun programmesOf(name: String, epgChannelId: String?) = realm().where(Epg::class.java)
        .equalTo("channelId", epgChannelId?.takeIf { it.isNotEmpty() } ?: name)

    /**
     * A programme is current when start <= now < stop; if several overlap, findFirst on this
     * unsorted query returns one of them.
     */
    fun findCurrent(name: String, epgChannelId: String?): Epg? = now().let {
        programmesOf(name, epgChannelId).lessThanOrEqualTo("startTimestamp", it).greaterThan("stopTimestamp", it).findFirst()
    }

    /**
     * Earliest programme starting strictly after now.
     */
    fun findUpcoming(name: String, epgChannelId: String?): Epg? =
        programmesOf(name, epgChannelId).greaterThan("startTimestamp", now()).sort("startTimestamp").findFirst()

    /** Programmes set to record whose span overlaps [start, stop). */
    fun countRecordingsAtSameTime(start: Long, stop: Long): Long = realm().where(Epg::class.java)
        .isNotNull("recordingPath").lessThan("startTimestamp", stop).greaterThan("stopTimestamp", start).count()
}
