/*
 * Drives a TV-style live channel screen: it shows one category at a time, lists that category's
 * streams, previews the stream that holds focus in an embedded player, and fills up to four
 * programme-guide rows for it. Control flows from onViewCreated to updateCategories, then
 * selectCategory, then updateData, which loads the adapter. A row that keeps focus sets
 * focusedStream and calls playStream, which rebuilds the player and then calls updateEpg. The
 * buttons and D-pad keys move selectedCategory with wrap-around, and the lifecycle hooks release
 * the player and dispose the subscriptions.
 */
package com.brabetor.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.jakewharton.rxbinding2.view.RxView
import com.brabetor.R
import com.brabetor.activity.HomeActivity
import com.brabetor.activity.LivePlayerActivity
import com.brabetor.core.api.Core
import com.brabetor.core.api.SortOrder
import com.brabetor.core.common.Utils
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.data.Category
import com.brabetor.core.data.Stream
import com.brabetor.gmediaplayer.GMedia
import com.brabetor.gmediaplayer.IPlayer
import com.brabetor.gmediaplayer.ijk.IJKMediaPlayer
import com.brabetor.interfaces.OnKeyListener
import com.brabetor.utils.Prefs
import com.brabetor.utils.getUA
import com.brabetor.videoview.VideoView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.RealmResults
import net.idik.lib.slimadapter.SlimAdapter
import java.util.concurrent.TimeUnit

class LiveFragment : Fragment(), OnKeyListener {
    private val user by lazy { Utils.getUserInfo() }
    private val server by lazy { Utils.getServerInfo() }
    /**
     * Read once from Prefs on first use: 0, 1 and 2 map to the three orders, and any other stored
     * value falls back to DEFAULT. Because it is lazy, a preference change made later is not seen
     * by this fragment instance.
     */
    private val sortOrder: SortOrder by lazy {
        when (Prefs(context).sort) {
            0 -> SortOrder.DEFAULT
            1 -> SortOrder.A_TO_Z
            2 -> SortOrder.Z_TO_A
            else -> SortOrder.DEFAULT
        }
    }

    /**
     * An index into categories, not a category id; it is also the "category" extra passed to
     * LivePlayerActivity.
     */
    private var selectedCategory = 0
    /**
     * Set only by the row focus handler; while it is null, playStream does nothing and updateEpg
     * only clears the rows.
     */
    private var focusedStream: Stream? = null
    private var disposable: Disposable? = null
    private var categoryDisposable: Disposable? = null
    private var epgDisposable: Disposable? = null
    private var playDisposable: Disposable? = null
    /**
     * Holds one focus subscription per row binding so onDestroyView can dispose them all at once.
     */
    private val focusDisposables = CompositeDisposable()
    private var categories: RealmResults<Category>? = null
    /**
     * Replaced on every successful playStream; the previous player is released first.
     */
    private var mediaPlayer: IPlayer? = null

    private val adapter: SlimAdapter by lazy {
        // Each row shows the name and a zero-padded number (num 7 becomes "0007"), with the
        // favourite icon made invisible rather than gone so the layout keeps its spacing.
        SlimAdapter.create()
                .register<Stream>(R.layout.channel_item) { stream, injector ->
                    injector.text(R.id.title, stream.name)
                            .text(R.id.count, String.format("%04d", stream.num))
                            .visibility(R.id.imgFavoriteIndicator, if (stream.isFavorite) View.VISIBLE else View.INVISIBLE)
                            .longClicked(R.id.channel_item) {
                                // After toggling, the list is reloaded so the favourite indicator
                                // and the order reflect the change; returning true consumes the
                                // long press.
                                Core.toggleFavorite(stream)
                                updateData()
                                true
                            }.with<View>(R.id.channel_item) {
                                // Play the channel once it has kept focus for a moment
                                focusDisposables.add(RxView.focusChanges(it)
                                        .debounce(500, TimeUnit.MILLISECONDS)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe {
                                            // debounce passes on only the last focus state after
                                            // 500 ms without change, so moving quickly over rows
                                            // plays only the row where focus stops; losing focus
                                            // (false) is ignored.
                                            if (it) {
                                                focusedStream = stream
                                                playStream()
                                            }
                                        })
                            }.clicked(R.id.channel_item) {
                                // A click opens the full-screen player, passing the stream id and
                                // the category index.
                                startActivity(Intent(context, LivePlayerActivity::class.java).apply {
                                    putExtra("stream", stream.streamId)
                                    putExtra("category", selectedCategory)
                                })
                            }
                }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_live_tv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity is HomeActivity) {
            (activity as HomeActivity).setAppTitle("Live Tv")
            (activity as HomeActivity).showSettings(false)
        }
        view.findViewById<RecyclerView>(R.id.recyclerChannels)
                .apply {
                    layoutManager = LinearLayoutManager(this@LiveFragment.context)
                }
        view.findViewById<RecyclerView>(R.id.recyclerChannels).adapter = adapter
        view.findViewById<ImageView>(R.id.btnLeft)
                .setOnClickListener { prevCategory() }
        view.findViewById<ImageView>(R.id.btnRight)
                .setOnClickListener { nextCategory() }

        // Starts the chain that fills the title and the channel list; nothing is shown until
        // categories arrive.
        updateCategories()
    }

    private fun nextCategory() {
        // Example: with 5 categories and index 4, 4 + 1 >= 5, so the index wraps to 0. While
        // categories is null the size counts as 0, so the index stays 0.
        selectedCategory = if (selectedCategory + 1 >= (categories?.size
                        ?: 0)) 0 else selectedCategory + 1
        selectCategory()
    }

    private fun prevCategory() {
        // Example: with 5 categories at index 0, the index wraps to 4. A loaded but empty list
        // gives -1, which getOrNull treats as no category.
        selectedCategory = if (selectedCategory - 1 < 0) (categories?.let { it.size - 1 }
                ?: 0) else selectedCategory - 1
        selectCategory()
    }

    private fun updateCategories() {
        // Only the latest category subscription is kept. Each emission replaces categories and
        // redraws the title and the list.
        categoryDisposable?.dispose()
        categoryDisposable = Core.getLiveCategories()
                .subscribe({
                    categories = it
                    selectCategory()
                }, {
                    it.printStackTrace()
                })
    }

    private fun playStream() {
        if (focusedStream != null) {
            // The user agent is fetched on the io scheduler and delivered on the main thread,
            // because the player and the views are touched in the callback.
            playDisposable = getUA().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The old player is released before a new IJKMediaPlayer is bound to the
                        // same VideoView, so only one player ever draws to it.
                        mediaPlayer?.release()
                        mediaPlayer = IJKMediaPlayer()
                        mediaPlayer?.videoView = view!!.findViewById<VideoView>(R.id.videoView)
                        mediaPlayer?.dataSource = GMedia().apply {
                            // The URL is built from the stored user and server info and the
                            // preferred stream format.
                            uri = focusedStream?.channelUrl(user, server, Prefs(context).streamFormat)
                            isLooping = true
                            bufferSize = 3000L
                            dropFrames = true
                            retryInterval = 4000
                            useMediaCodec = true
                            retryOnError = true
                            userAgent = it
                        }
                        mediaPlayer?.play()
                        // Called after play so that the guide rows describe the stream that was
                        // just started.
                        updateEpg()
                    }, {
                        it.printStackTrace()
                    })
        }
    }

    override fun onPause() {
        // Cancels a pending user-agent lookup so the player is not rebuilt after the pause, then
        // frees the player.
        playDisposable?.dispose()
        mediaPlayer?.release()
        super.onPause()
    }

    override fun onResume() {
        // Restarts the last focused stream when the fragment returns; before any row has focus
        // this does nothing.
        playStream()
        super.onResume()
    }

    private fun selectCategory() {
        // view!! assumes the view exists; it is reached from subscription callbacks and button
        // handlers. An out-of-range index shows no title.
        view!!.findViewById<TextView>(R.id.txtTitle).text = categories?.getOrNull(selectedCategory)?.categoryName
        updateData()
    }

    private fun updateEpg() {
        // Cancels the previous channel's guide request so a late reply cannot overwrite the new
        // channel's rows.
        epgDisposable?.dispose()
        // Clears the previous channel's listings and highlight so they don't stay visible while the
        // new request runs.
        view!!.findViewById<TextView>(R.id.txtEpg1).apply { text = ""; background = null }
        view!!.findViewById<TextView>(R.id.txtEpg2).apply { text = ""; background = null }
        view!!.findViewById<TextView>(R.id.txtEpg3).apply { text = ""; background = null }
        view!!.findViewById<TextView>(R.id.txtEpg4).apply { text = ""; background = null }
        if (focusedStream != null) {
            // Only the first four entries are used; with fewer entries, the remaining rows stay
            // blank after the reset above.
            epgDisposable = Core.getShortEpg(focusedStream!!.streamId)
                    .subscribe({
                        val epg1 = it.getOrNull(0)
                        val epg2 = it.getOrNull(1)
                        val epg3 = it.getOrNull(2)
                        val epg4 = it.getOrNull(3)
                        if (epg1 != null) {
                            // Each row reads as start, stop and title, for example "08:00 PM -
                            // 09:00 PM News", using the 12-hour pattern.
                            view!!.findViewById<TextView>(R.id.txtEpg1)
                                    .text = String.format("%s - %s %s", epg1.startTimestamp.formatToPattern("hh:mm a"), epg1.stopTimestamp.formatToPattern("hh:mm a"), epg1.title)
                            // The programme that isCurrent reports as airing gets the accent
                            // background; the others keep the null background set above.
                            if (epg1.isCurrent()) {
                                view!!.findViewById<TextView>(R.id.txtEpg1)
                                        .setBackgroundColor(resources.getColor(R.color.colorAccent))
                            }
                        }
                        if (epg2 != null) {
                            view!!.findViewById<TextView>(R.id.txtEpg2)
                                    .text = String.format("%s - %s %s", epg2.startTimestamp.formatToPattern("hh:mm a"), epg2.stopTimestamp.formatToPattern("hh:mm a"), epg2.title)
                            if (epg2.isCurrent()) {
                                view!!.findViewById<TextView>(R.id.txtEpg2)
                                        .setBackgroundColor(resources.getColor(R.color.colorAccent))
                            }
                        }
                        if (epg3 != null) {
                            view!!.findViewById<TextView>(R.id.txtEpg3)
                                    .text = String.format("%s - %s %s", epg3.startTimestamp.formatToPattern("hh:mm a"), epg3.stopTimestamp.formatToPattern("hh:mm a"), epg3.title)
                            if (epg3.isCurrent()) {
                                view!!.findViewById<TextView>(R.id.txtEpg3)
                                        .setBackgroundColor(resources.getColor(R.color.colorAccent))
                            }
                        }
                        if (epg4 != null) {
                            view!!.findViewById<TextView>(R.id.txtEpg4)
                                    .text = String.format("%s - %s %s", epg4.startTimestamp.formatToPattern("hh:mm a"), epg4.stopTimestamp.formatToPattern("hh:mm a"), epg4.title)
                            if (epg4.isCurrent()) {
                                view!!.findViewById<TextView>(R.id.txtEpg4)
                                        .setBackgroundColor(resources.getColor(R.color.colorAccent))
                            }
                        }

                    }, {
                        it.printStackTrace()
                    })
        }
    }

    fun updateData() {
        // Public so callers can refresh the list; the previous stream query is disposed so results
        // from an older category cannot replace the current one.
        disposable?.dispose()
        // With no category at the index, -1 is passed as the category id.
        disposable = Core.getStreamsInCategory(categories?.getOrNull(selectedCategory)?.categoryId
                ?: -1, sortOrder = sortOrder)
                .subscribe({
                    adapter.updateData(it)
                }, {
                    it.printStackTrace()
                })
    }

    /**
     * Key releases are never consumed.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?) = false

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Right and left cycle categories and consume the event; every other key returns false so
        // the caller can handle it.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            nextCategory()
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            prevCategory()
            return true
        }
        return false
    }

    override fun onDestroyView() {
        categoryDisposable?.dispose()
        disposable?.dispose()
        epgDisposable?.dispose()
        // clear disposes the row focus subscriptions but keeps the container usable when a new
        // view is created.
        focusDisposables.clear()
        mediaPlayer?.release()
        super.onDestroyView()
    }
}
