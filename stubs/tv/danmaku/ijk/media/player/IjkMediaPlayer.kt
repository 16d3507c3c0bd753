// Stands in for ijkplayer's IjkMediaPlayer; ijkplayer's decoder and renderer are not rebuilt here.
// prepareAsync opens the data source only to report prepared or error; nothing is decoded or drawn,
// and the position is a clock that runs while started.
package tv.danmaku.ijk.media.player

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class IjkMediaPlayer : IMediaPlayer {
    companion object {
        const val OPT_CATEGORY_PLAYER = 4
    }

    private val main = Handler(Looper.getMainLooper())
    private var url = ""
    private var headers: Map<String, String>? = null
    private var base = 0L
    private var startedAt = -1L
    @Volatile
    private var released = false
    private var onPrepared: IMediaPlayer.OnPreparedListener? = null
    private var onError: IMediaPlayer.OnErrorListener? = null
    private var onCompletion: IMediaPlayer.OnCompletionListener? = null
    private var onSeekComplete: IMediaPlayer.OnSeekCompleteListener? = null
    private val complete = Runnable {
        base = duration
        startedAt = -1
        onCompletion?.onCompletion(this)
    }

    var isLooping = false
    var duration = 0L
        private set
    val isPlaying get() = startedAt >= 0
    val currentPosition: Long
        get() {
            val p = base + if (startedAt >= 0) SystemClock.elapsedRealtime() - startedAt else 0
            return if (duration <= 0) p else if (isLooping) p % duration else minOf(p, duration)
        }

    // Decoder options have nothing to tune here.
    fun setOption(category: Int, name: String, value: Long) {}

    fun setDataSource(url: String, headers: Map<String, String>?) {
        this.url = url
        this.headers = headers
    }

    // Nothing is drawn, and no sound is played.
    fun setSurface(surface: Surface?) {}

    /**
     * Both arguments are ignored, unlike ijkplayer, which sets the output volume.
     */
    fun setVolume(left: Float, right: Float) {}

    fun setOnPreparedListener(l: IMediaPlayer.OnPreparedListener?) { onPrepared = l }

    fun setOnErrorListener(l: IMediaPlayer.OnErrorListener?) { onError = l }

    fun setOnCompletionListener(l: IMediaPlayer.OnCompletionListener?) { onCompletion = l }

    fun setOnSeekCompleteListener(l: IMediaPlayer.OnSeekCompleteListener?) { onSeekComplete = l }

    fun prepareAsync() {
        thread {
            var what = 0
            var extra = 0
            var length = 0L
            try {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    val c = URL(url).openConnection() as HttpURLConnection
                    c.connectTimeout = 10000
                    c.readTimeout = 10000
                    headers?.forEach { (k, v) -> c.setRequestProperty(k, v) }
                    try {
                        if (c.responseCode >= 400) {
                            what = IMediaPlayer.MEDIA_ERROR_IO
                            extra = c.responseCode
                        } else {
                            // Duration comes only from this header, in seconds, where ijkplayer
                            // reads it from the stream; without the header, duration stays 0 and
                            // no completion is ever scheduled.
                            val seconds = c.getHeaderField("X-Content-Duration")?.toDoubleOrNull() ?: 0.0
                            length = (seconds * 1000).toLong()
                        }
                    } finally {
                        c.disconnect()
                    }
                } else if (!File(url.removePrefix("file://")).exists()) {
                    what = IMediaPlayer.MEDIA_ERROR_IO
                }
            } catch (e: IOException) {
                what = IMediaPlayer.MEDIA_ERROR_IO
            }
            main.post {
                if (released) return@post
                if (what != 0) {
                    onError?.onError(this, what, extra)
                } else {
                    duration = length
                    onPrepared?.onPrepared(this)
                }
            }
        }
    }

    fun start() {
        if (startedAt >= 0) return
        startedAt = SystemClock.elapsedRealtime()
        scheduleCompletion()
    }

    fun pause() {
        base = currentPosition
        startedAt = -1
        main.removeCallbacks(complete)
    }

    fun seekTo(msec: Long) {
        base = if (duration > 0) msec.coerceIn(0, duration) else maxOf(msec, 0)
        if (startedAt >= 0) startedAt = SystemClock.elapsedRealtime()
        scheduleCompletion()
        main.post { if (!released) onSeekComplete?.onSeekComplete(this) }
    }

    fun release() {
        released = true
        pause()
        main.removeCallbacksAndMessages(null)
    }

    private fun scheduleCompletion() {
        main.removeCallbacks(complete)
        if (startedAt >= 0 && duration > 0 && !isLooping) main.postDelayed(complete, duration - base)
    }
}
