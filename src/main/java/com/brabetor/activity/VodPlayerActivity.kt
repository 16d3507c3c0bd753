/*
 * Plays one video chosen by the launching intent's "type" extra: a catalog stream looked up by id,
 * a serialized episode, or a recording path. onCreate connects the on-screen controller's seek and
 * play/pause events to the player, schedules recurring interstitial ads, then starts playback and
 * a once-per-second poll that copies duration and position into the controller. Playback waits for
 * the user agent to arrive before building the player. The player and stored subscriptions are
 * released in onDestroy.
 */
package com.brabetor.activity

import android.os.Bundle
import android.view.KeyEvent
import com.brabetor.R
import com.brabetor.core.api.Core
import com.brabetor.core.common.Utils
import com.brabetor.core.data.Episode
import com.brabetor.core.data.ServerInfo
import com.brabetor.core.data.UserInfo
import com.brabetor.gmediaplayer.GMedia
import com.brabetor.gmediaplayer.IPlayer
import com.brabetor.gmediaplayer.ijk.IJKMediaPlayer
import com.brabetor.utils.Constants
import com.brabetor.utils.Interstitial
import com.brabetor.utils.UA
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_vod_player.*
import java.util.concurrent.TimeUnit

class VodPlayerActivity : BaseActivity() {
    companion object {
        /**
         * Values accepted for the "type" intent extra; any other value is handled like TYPE_MOVIE
         * by url and mediaTitle.
         */
        val TYPE_MOVIE = 0
        val TYPE_SERIES = 1
        val TYPE_RECORDING = 2
    }

    /**
     * Resolved only on the first access to url, and then only for movie and series types.
     */
    private val user: UserInfo by lazy {
        Utils.getUserInfo()
    }
    private val server: ServerInfo by lazy {
        Utils.getServerInfo()
    }
    private var infoUpdater: Disposable? = null
    private var mediaPlayer: IPlayer? = null
    private var seekDisposable: Disposable? = null
    private var playPauseDisposable: Disposable? = null
    private var rewindDisposable: Disposable? = null
    private var forwardDisposable: Disposable? = null
    private var adDisposable: Disposable? = null
    private var type: Int = TYPE_MOVIE
    /**
     * Lazy, so it is fixed by whatever type holds at first read; onCreate must set type before
     * playStream reads this. A missing "stream" extra looks up id -1, and any null along the chain
     * gives a null url.
     */
    private val url: String? by lazy {
        when (type) {
            TYPE_MOVIE -> {
                Core.getStream(intent.getIntExtra("stream", -1))?.channelUrl(user, server)
            }
            TYPE_SERIES -> {
                (intent.getSerializableExtra("episode") as Episode?)?.channelUrl(user, server)
            }
            TYPE_RECORDING -> {
                intent.getStringExtra("path")
            }
            else -> {
                Core.getStream(intent.getIntExtra("stream", -1))?.channelUrl(user, server)
            }
        }
    }

    /**
     * Chosen by the same type rules as url, except that recordings take their name from the
     * "title" extra.
     */
    private val mediaTitle: String? by lazy {
        when (type) {
            TYPE_MOVIE -> {
                Core.getStream(intent.getIntExtra("stream", -1))?.name
            }
            TYPE_SERIES -> {
                (intent.getSerializableExtra("episode") as Episode?)?.title
            }
            TYPE_RECORDING -> {
                intent.getStringExtra("title")
            }
            else -> {
                Core.getStream(intent.getIntExtra("stream", -1))?.name
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod_player)
        // first ad after 10 minutes, then every 30 minutes
        adDisposable = Observable.interval(
            TimeUnit.MINUTES.toSeconds(10),
            TimeUnit.MINUTES.toSeconds(30),
            TimeUnit.SECONDS
        ).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe({
            // Runs on the main thread because of observeOn; each tick builds a new Interstitial
            // from the publisher id, "/" and the ad unit id.
            Interstitial(
                this,
                arrayOf(Constants.INTERSTITIAL_PUBLISHER_ID, "/", Constants.INTERSTITIAL_AD_UNIT_ID)
            ).load()
        }, {
            it.printStackTrace()
        })
        // Has to come before playStream and updateInfo, which first touch the lazy url and
        // mediaTitle.
        type = intent.getIntExtra("type", TYPE_MOVIE)
        videoView?.setVideoController(vodController)
        // Only the last seek in a 300 ms burst reaches the player; the value is multiplied by
        // 1000, so 90 becomes seekTo(90000).
        seekDisposable = vodController.seekListener.debounce(
            300, TimeUnit.MILLISECONDS
        ).subscribe({
            mediaPlayer?.seekTo(it * 1000)
        }, {
            it.printStackTrace()
        })
        // Rapid presses collapse to one toggle; any state other than PLAYING, including no player,
        // takes the resume branch.
        playPauseDisposable = vodController.playPauseListener.debounce(
            300, TimeUnit.MILLISECONDS
        ).subscribe({
            if (mediaPlayer?.playerState == IPlayer.State.PLAYING) {
                mediaPlayer?.pause()
            } else {
                mediaPlayer?.resume()
            }
        }, {
            it.printStackTrace()
        })
        playStream()
        updateInfo()
    }

    private fun updateInfo() {
        vodController?.setTitle(mediaTitle)
        updateController()
    }

    private fun updateController() {
        // Drops the previous poller so repeated calls never stack timers.
        infoUpdater?.dispose()
        // timer plus repeat emits about once per second; before the player exists both values fall
        // back to 0.
        infoUpdater = Observable.timer(1, TimeUnit.SECONDS)
            .repeat()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                vodController.setDuration(mediaPlayer?.length ?: 0L)
                vodController.setPosition(mediaPlayer?.currentPosition ?: 0L)
            }, {
                it.printStackTrace()
            })
    }

    private fun playStream() {
        // The user agent is fetched on the io scheduler, and the player is built on the main
        // thread once it arrives; an error only prints the stack trace and leaves no player.
        UA.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ ua ->
                mediaPlayer?.release()
                // Any earlier player is released first, so each call replaces the player.
                mediaPlayer = IJKMediaPlayer()
                mediaPlayer?.videoView = videoView
                mediaPlayer?.dataSource =
                    GMedia().apply {
                        uri = url
                        isLooping = true
                        bufferSize = 3000
                        dropFrames = true
                        retryInterval = 4000
                        useMediaCodec = true
                        retryOnError = true
                        userAgent = ua
                    }
                mediaPlayer?.play()
                vodController.showLoader()
            }, {
                it.printStackTrace()
            })
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The video view gets the first chance to consume the key release; otherwise default
        // activity handling applies.
        if (videoView?.onKeyUp(keyCode, event) == true) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onDestroy() {
        // Stops playback and the pollers before super.onDestroy finishes the teardown.
        mediaPlayer?.release()
        infoUpdater?.dispose()
        seekDisposable?.dispose()
        forwardDisposable?.dispose()
        rewindDisposable?.dispose()
        playPauseDisposable?.dispose()
        adDisposable?.dispose()
        super.onDestroy()
    }
}
