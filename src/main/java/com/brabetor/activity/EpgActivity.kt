/*
 * Shows a channel guide alongside a small preview player and a live clock, and lets the user
 * preview, open or record programs from the guide. On create it starts the clock timer, wires the
 * guide's listeners and loads every guide entry through Core into the EPGViewer. Click callbacks
 * record the chosen channel in currentStream and call playStream, which builds a fresh IJK player
 * for it. The lifecycle methods stop playback on pause and restart it on resume. onDestroy tears
 * down the timer, the guide subscription, the player and Core.
 */
package com.brabetor.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.TextView
import android.widget.Toast

import com.greysonparrelli.permiso.Permiso
import com.brabetor.R
import com.brabetor.core.api.Core
import com.brabetor.core.common.Utils
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.common.now
import com.brabetor.core.common.updateMe
import com.brabetor.core.data.Epg
import com.brabetor.core.data.ServerInfo
import com.brabetor.core.data.Stream
import com.brabetor.core.data.UserInfo
import com.brabetor.epg.EPGClickListener
import com.brabetor.epg.EPGViewer
import com.brabetor.gmediaplayer.GMedia
import com.brabetor.gmediaplayer.IPlayer
import com.brabetor.gmediaplayer.ijk.IJKMediaPlayer
import com.brabetor.recording.RecordingJob
import com.brabetor.utils.Constants
import com.brabetor.utils.Prefs
import com.brabetor.utils.UA
import com.brabetor.videoview.VideoView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Timer

import kotlin.concurrent.timer

class EpgActivity : BaseActivity(), EPGClickListener {
    /**
     * Readable from outside but only assigned here; cancelled in onDestroy so the per-second
     * callback stops posting to a finished activity.
     */
    var timer: Timer? = null
        private set

    private var disposable: Disposable? = null
    private var mediaPlayer: IPlayer? = null
    private val user: UserInfo by lazy { Utils.getUserInfo() }
    private val server: ServerInfo by lazy { Utils.getServerInfo() }
    private val prefs: Prefs by lazy { Prefs(this) }
    /**
     * A time-format preference of 12 gives a 12-hour clock, so 13:05 shows as "01:05 PM"; any
     * other value shows "13:05".
     */
    private val timeFormat: String by lazy { if (prefs.timeformat == 12) "hh:mm a" else "HH:mm" }
    private var currentStream: Stream? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epg)

        // Refreshes the clock once per second
        timer = timer(period = 1000) {
            // The kotlin timer runs its body on a background thread, so the text change is posted
            // to run on the view's UI thread.
            findViewById<TextView>(R.id.txtTime)?.post {
                findViewById<TextView>(R.id.txtTime)?.text = System.currentTimeMillis().formatToPattern(timeFormat)
            }
        }
        findViewById<EPGViewer>(R.id.viewer).setEPGClickListener(this)
        findViewById<EPGViewer>(R.id.viewer).setLongClickable(true)
        // Fills the detail panel for the highlighted program, or blanks all three fields when the
        // highlighted slot has no program.
        findViewById<EPGViewer>(R.id.viewer).setEventSelectedListener { stream, epg ->
            if (epg == null) {
                findViewById<TextView>(R.id.txtEpgTitle).text = ""
                findViewById<TextView>(R.id.txtDescription).text = ""
                findViewById<TextView>(R.id.txtEpgTime).text = ""
            } else {
                findViewById<TextView>(R.id.txtEpgTitle).text = epg.title
                findViewById<TextView>(R.id.txtDescription).text = epg.description
                findViewById<TextView>(R.id.txtEpgTime).text = String.format("%s - %s", epg.startTimestamp.formatToPattern(timeFormat), epg.stopTimestamp.formatToPattern(timeFormat))
            }
        }

        findViewById<EPGViewer>(R.id.viewer)?.setTimeFormat(timeFormat)
        // The loaded entries replace the viewer's channels and the guide is redrawn; errors are
        // only printed.
        disposable = Core.getAllEpg(prefs.showAllChannelsInEpg).subscribe({
            it.addChangeListener { t, changeSet ->

            }
            findViewById<EPGViewer>(R.id.viewer)?.setChannels(it)
            findViewById<EPGViewer>(R.id.viewer)?.recalculateAndRedraw(null, true)

        }, {
            it.printStackTrace()
        })

    }

    override fun onChannelClicked(channelPosition: Int, epgChannel: Stream?) {
        // A first click on a channel starts it in the preview. A second click on the channel
        // already previewing opens LivePlayerActivity with its streamId, falling back to -1.
        if (currentStream != null && epgChannel != null && currentStream?.streamId == epgChannel.streamId) {
            val intent = Intent(this, LivePlayerActivity::class.java)
            intent.putExtra("stream", currentStream?.streamId ?: -1)
            startActivity(intent)
        } else {
            currentStream = epgChannel
            playStream()
        }


    }

    override fun onResetButtonClicked() {}


    override fun onEventClicked(channelPosition: Int, programPosition: Int, epgEvent: Epg?) {

        // Same preview-then-open rule as a channel click, keyed on the program's channel. A
        // program with no channel sets currentStream to null, so playStream does nothing.
        if (currentStream != null && epgEvent?.channel != null && currentStream!!.streamId == epgEvent.channel!!.streamId) {
            val intent = Intent(this, LivePlayerActivity::class.java)
            intent.putExtra("stream", currentStream?.streamId ?: -1)
            startActivity(intent)
        } else {
            currentStream = epgEvent?.channel
            playStream()
        }
    }

    override fun onEventLongClicked(channelPosition: Int, programPosition: Int, epgEvent: Epg?) {
        if (epgEvent != null) {
            // Only programs that have not started yet and have no recording path can be scheduled;
            // every other case shows the "can not be recorded" toast.
            if (epgEvent.startTimestamp > now() && (epgEvent.recordingPath == null)) {
                val maxConnections = user.maxConnections
                val recordingsAtSameTime = Core.countRecordingsAtSameTime(epgEvent.startTimestamp, epgEvent.stopTimestamp)
                // Caps overlapping recordings against the account's connection limit. With
                // maxConnections = 3 the limit is 1: one existing overlap is allowed, since the
                // new one brings the total to 2, but two existing overlaps are refused.
                if (recordingsAtSameTime > (maxConnections - 2)) {
                    Toast.makeText(this, "You can not record more than ${maxConnections - 1} at the same time", Toast.LENGTH_LONG).show()
                } else
                    Permiso.getInstance().requestPermissions(object : Permiso.IOnPermissionResult {
                        override fun onPermissionResult(resultSet: Permiso.ResultSet?) {
                            if (resultSet?.areAllPermissionsGranted() == true) {
                                // Uses the configured recording folder, or Constants.BASE_PATH
                                // when none is set, and creates it if it is missing.
                                val folder = File(Utils.recordingPath ?: Constants.BASE_PATH)
                                if (!folder.exists()) {
                                    folder.mkdirs()
                                }
                                // Stores the target file as folder/channel|title|start-end.mp4 on
                                // the event before scheduling, so a later long-click sees a
                                // recordingPath and refuses a duplicate.
                                epgEvent.updateMe { realm, e ->
                                    e.recordingPath = "${folder.path}/${fileNamePart(epgEvent.channel?.name)}|${fileNamePart(epgEvent.title)}|${epgEvent.startTimestamp.formatToPattern("dd:MM:yy HH:mm")}-${epgEvent.stopTimestamp.formatToPattern("dd:MM:yy HH:mm")}.mp4"
                                }
                                RecordingJob.schedule(epgEvent)
                                Toast.makeText(this@EpgActivity, "This program is set to record", Toast.LENGTH_LONG).show()
                            }
                        }

                        // Explains why the permissions are needed, then lets the permission
                        // request continue.
                        override fun onRationaleRequested(callback: Permiso.IOnRationaleProvided?, vararg permissions: String) {
                            Toast.makeText(this@EpgActivity, "You can not use recording feature without these permissions", Toast.LENGTH_LONG).show()
                            callback?.onRationaleProvided()
                        }

                    }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else Toast.makeText(this, "This program can not be recorded", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Replaces '/', '\' and NUL with '_' so a name cannot add path segments. A null name stays
     * null, and the string template then writes it as "null".
     */
    private fun fileNamePart(value: String?): String? =
            value?.replace('/', '_')?.replace('\\', '_')?.replace('\u0000', '_')

    /**
     * Waits for UA to emit a user agent, fetching it on the io scheduler. On the main thread it
     * releases any previous player and builds a looping, auto-retrying IJK player for
     * currentStream's URL in the chosen stream format.
     */
    private fun playStream() {
        if (currentStream != null) {
            UA.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({
                mediaPlayer?.release()
                mediaPlayer = IJKMediaPlayer()
                mediaPlayer?.videoView = findViewById<VideoView>(R.id.videoView)
                mediaPlayer?.dataSource = GMedia().apply {
                    uri = currentStream?.channelUrl(user, server, prefs.streamFormat)
                    isLooping = true
                    bufferSize = 3000
                    dropFrames = true
                    retryInterval = 4000
                    useMediaCodec = true
                    retryOnError = true
                    userAgent = it
                }
                mediaPlayer?.play()
            }, {
                it.printStackTrace()
            })
        }
    }

    /**
     * Releases the player, but currentStream is kept so onResume can restart the same channel.
     */
    override fun onPause() {
        mediaPlayer?.release()
        super.onPause()
    }

    /**
     * On the first resume currentStream is still null, so nothing plays until a channel is chosen.
     */
    override fun onResume() {
        playStream()
        super.onResume()
    }

    /**
     * The guide viewer gets each key first, and a true result from it consumes the key; otherwise
     * the default handling runs.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (findViewById<EPGViewer>(R.id.viewer).onKeyUp(keyCode, event))
            return true
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (findViewById<EPGViewer>(R.id.viewer).onKeyDown(keyCode, event))
            return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (findViewById<EPGViewer>(R.id.viewer).onKeyLongPress(keyCode, event))
            return true
        return super.onKeyLongPress(keyCode, event)
    }

    /**
     * Stops the clock, drops the guide subscription and releases the player before releasing Core.
     */
    override fun onDestroy() {
        timer?.cancel()
        disposable?.dispose()
        mediaPlayer?.release()
        Core.release()
        super.onDestroy()
    }

}
