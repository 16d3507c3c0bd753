/*
 * Plays a live channel full screen and offers a side list for browsing channels by category.
 * onCreate reads the stream and category from the intent and finishes at once if the stream is not
 * found. Otherwise it starts playback, fills the controller's info and loads the categories.
 * Loading the categories selects one, which loads that category's streams into the adapter. Two
 * indexes are kept apart: selectedCategory is the category browsed in the list, and
 * currentCategory is the one that next and previous step through. Each async job keeps its own
 * Disposable, which is replaced on reload and disposed in onDestroy along with the player.
 */
package com.brabetor.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.View
import com.brabetor.R
import com.brabetor.core.api.Core
import com.brabetor.core.api.SortOrder
import com.brabetor.core.common.Utils
import com.brabetor.core.data.Category
import com.brabetor.core.data.Stream
import com.brabetor.gmediaplayer.GMedia
import com.brabetor.gmediaplayer.IPlayer
import com.brabetor.gmediaplayer.ijk.IJKMediaPlayer
import com.brabetor.utils.Constants
import com.brabetor.utils.Interstitial
import com.brabetor.utils.Prefs
import com.brabetor.utils.UA
import com.brabetor.utils.gone
import com.brabetor.utils.isVisible
import com.brabetor.utils.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.RealmResults
import kotlinx.android.synthetic.main.activity_live_player.*
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimInjector
import java.util.concurrent.TimeUnit

class LivePlayerActivity : BaseActivity() {
    /**
     * user and server are read once, on first use, and passed to channelUrl each time a stream's
     * address is built.
     */
    private val user by lazy { Utils.getUserInfo() }
    private val server by lazy { Utils.getServerInfo() }
    private val prefs by lazy { Prefs(this) }
    /**
     * Maps the stored sort preference to an order, and any value outside 0..2 falls back to
     * DEFAULT. It reads a fresh Prefs instead of the prefs field.
     */
    private val sortOrder: SortOrder by lazy {
        when (Prefs(this).sort) {
            0 -> SortOrder.DEFAULT
            1 -> SortOrder.A_TO_Z
            2 -> SortOrder.Z_TO_A
            else -> SortOrder.DEFAULT
        }
    }

    private val timeFormat by lazy {
        if (prefs.timeformat == 12) "hh:mm a" else "HH:mm"
    }

    /**
     * Each row shows the name, the number padded to four digits (7 becomes "0007") and a favorite
     * marker. INVISIBLE hides the marker but keeps its space in the row.
     */
    private val adapter by lazy {
        SlimAdapter.create()
                .register<Stream>(R.layout.channel_item, SlimInjector { data, injector ->
                    injector.text(R.id.title, data.name)
                            .text(R.id.count, String.format("%04d", data.num))
                            .visibility(R.id.imgFavoriteIndicator, if (!data.isFavorite) View.INVISIBLE else View.VISIBLE)
                            .longClicked(R.id.channel_item) {
                                // A long press flips the favorite flag and reloads the list so the
                                // marker updates. Returning true consumes the press, so no click
                                // follows it.
                                Core.toggleFavorite(data)
                                updateData()
                                return@longClicked true
                            }
                            .clicked(R.id.channel_item) {
                                // A click makes the browsed category the playing one, so later
                                // up/down keys or next/prev buttons move within it.
                                currentStream = data
                                currentCategory = selectedCategory
                                playStream()
                                updateInfo()
                            }
                })
    }
    private var mediaPlayer: IPlayer? = null
    /**
     * Index into categories of the playing stream's category, used only to find the category id
     * for next and previous.
     */
    private var currentCategory: Int = 0
    private var currentStream: Stream? = null
    /**
     * Index of the category shown in the list. It can differ from currentCategory until a channel
     * in it is clicked.
     */
    private var selectedCategory = 0
    private var disposable: Disposable? = null
    private var listDisposable: Disposable? = null
    private var categoryDisposable: Disposable? = null
    /**
     * Stays null until getLiveCategories emits. Lookups use getOrNull, so an out-of-range index
     * gives a -1 id or a null title rather than throwing.
     */
    private var categories: RealmResults<Category>? = null
    private var adDisposable: Disposable? = null
    private var playDisposable: Disposable? = null

    fun showChannels() {
        liveController.gone()
        layoutChannels.visible()
        // Hides the list 10 seconds after it opens. Each call drops the earlier timer first.
        listDisposable?.dispose()
        listDisposable = Observable.timer(10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    layoutChannels.gone()
                }, {
                    it.printStackTrace()
                })
    }

    /**
     * Drops any earlier query and then loads the streams of the browsed category. Before the
     * categories arrive, the id passed is -1.
     */
    fun updateData() {
        disposable?.dispose()
        disposable = Core.getStreamsInCategory(categories?.getOrNull(selectedCategory)?.categoryId
                ?: -1, sortOrder = sortOrder)
                .subscribe({
                    adapter.updateData(it)
                }, {
                    it.printStackTrace()
                })
    }

    /**
     * Wraps around: with 5 categories, index 4 goes to 0. While categories is null the size counts
     * as 0, so the index stays 0.
     */
    private fun nextCategory() {
        if (selectedCategory + 1 >= (categories?.size ?: 0)) {
            selectedCategory = 0
        } else {
            selectedCategory += 1
        }
        selectCategory()
    }

    /**
     * Going back from 0 wraps to the last index, which is 4 with 5 categories. While categories is
     * null it stays at 0.
     */
    private fun prevCategory() {
        if (selectedCategory - 1 < 0) {
            selectedCategory = categories?.size?.minus(1) ?: 0
        } else {
            selectedCategory -= 1
        }
        selectCategory()
    }

    /**
     * Every emission replaces the list and reselects the current index, so the title and the
     * channel list both refresh.
     */
    private fun updateCategories() {
        categoryDisposable?.dispose()
        categoryDisposable = Core.getLiveCategories()
                .subscribe({
                    categories = it
                    selectCategory()
                }, {
                    it.printStackTrace()
                })
    }

    private fun selectCategory() {
        txtMediaTitle.text = categories?.getOrNull(selectedCategory)?.categoryName
        updateData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_player)
        // First ad after 10 minutes, then every 30 minutes
        adDisposable = Observable.interval(TimeUnit.MINUTES.toSeconds(10), TimeUnit.MINUTES.toSeconds(30), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Interstitial(this, arrayOf(Constants.INTERSTITIAL_PUBLISHER_ID, "/", Constants.INTERSTITIAL_AD_UNIT_ID)).load()
                }, {
                    it.printStackTrace()
                })
        videoView.setVideoController(liveController)
        // Steps from the current stream's number within the playing category. When Core returns
        // null, the same stream stays and is restarted.
        liveController.setNextClick {
            currentStream = Core.getNextStream(currentStream?.num ?: -1, categories?.getOrNull(currentCategory)?.categoryId ?: -1)
                    ?: currentStream
            playStream()
            updateInfo()
        }
        liveController.setPrevClick {
            currentStream = Core.getPreviousStream(currentStream?.num ?: -1, categories?.getOrNull(currentCategory)?.categoryId ?: -1)
                    ?: currentStream
            playStream()
            updateInfo()
        }
        liveController.setPlaylistClick {
            showChannels()
        }
        // Missing extras give -1 for the stream and 0 for the category. When getStream yields
        // null, the activity closes before any list setup.
        currentStream = Core.getStream(intent.getIntExtra("stream", -1))
        selectedCategory = intent.getIntExtra("category", 0)
        currentCategory = selectedCategory
        if (currentStream == null) {
            finish()
        } else {
            playStream()
            updateInfo()
            // The list and the category buttons are wired only when a stream was found.
            recyclerChannels.layoutManager = LinearLayoutManager(this)
            recyclerChannels.adapter = adapter
            btnLeft.setOnClickListener { prevCategory() }
            btnRight.setOnClickListener { nextCategory() }
            updateCategories()
        }
    }

    private fun playStream() {
        // On each emission, on the main thread, the old player is released before a new IJK player
        // is created, so only one player is attached to videoView. The source loops, retries on
        // error with a retryInterval of 4000 and uses the emitted value as its userAgent.
        playDisposable = UA
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mediaPlayer?.release()
                    mediaPlayer = IJKMediaPlayer()
                    mediaPlayer?.videoView = videoView
                    mediaPlayer?.dataSource = GMedia().apply {
                        uri = currentStream?.channelUrl(user, server, prefs.streamFormat)
                        isLooping = true
                        bufferSize = 3000L
                        dropFrames = true
                        retryInterval = 4000L
                        useMediaCodec = true
                        retryOnError = true
                        userAgent = it
                    }
                    mediaPlayer?.play()
                    // The controller's loader is shown right after play is called.
                    liveController.showLoader()
                }, {
                    it.printStackTrace()
                })
    }

    /**
     * While the list is open, left and right change the category and back only closes the list.
     * Otherwise the video view sees the key first. Then up and down change the channel as the next
     * and prev buttons do, and right opens the list. Any other key goes to super.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (layoutChannels.isVisible()) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    nextCategory()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    prevCategory()
                    return true
                }
                KeyEvent.KEYCODE_BACK -> {
                    layoutChannels.gone()
                    return true
                }
                else -> return super.onKeyUp(keyCode, event)
            }

        } else {
            // A key the video view consumes never changes the channel.
            if (videoView.onKeyUp(keyCode, event)) return true
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    currentStream = Core.getNextStream(currentStream?.num
                            ?: -1, categories?.getOrNull(currentCategory)?.categoryId
                            ?: -1) ?: currentStream
                    playStream()
                    updateInfo()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    currentStream = Core.getPreviousStream(currentStream?.num
                            ?: -1, categories?.getOrNull(currentCategory)?.categoryId
                            ?: -1) ?: currentStream
                    playStream()
                    updateInfo()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    showChannels()
                    return true
                }
                else -> return super.onKeyUp(keyCode, event)
            }
        }
    }

    /**
     * Shows the icon, a title such as "0012 - News" for num 12, and the current and upcoming
     * programs looked up by name and EPG channel id.
     */
    fun updateInfo() {
        currentStream?.let {
            liveController.setImage(it.streamIcon)
            liveController.setTitle(String.format("%04d - %s", it.num, it.name))
            liveController.setCurrentProgram(Core.findCurrent(it.name, it.epgChannelId))
            liveController.setNextProgram(Core.findUpcoming(it.name, it.epgChannelId))
        }
    }

    /**
     * Releases the player and cancels every subscription before super, so no timer, ad or query
     * callback runs against the destroyed views.
     */
    override fun onDestroy() {
        mediaPlayer?.release()
        adDisposable?.dispose()
        categoryDisposable?.dispose()
        disposable?.dispose()
        listDisposable?.dispose()
        playDisposable?.dispose()
        super.onDestroy()
    }
}
