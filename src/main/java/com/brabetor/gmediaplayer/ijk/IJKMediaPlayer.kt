package com.brabetor.gmediaplayer.ijk

import android.os.Handler
import android.os.Looper
import com.brabetor.gmediaplayer.GMedia
import com.brabetor.gmediaplayer.IPlayer
import com.brabetor.gmediaplayer.IVideoView
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class IJKMediaPlayer : IPlayer {
    private val handler = Handler(Looper.getMainLooper())
    private var player: IjkMediaPlayer? = null

    override var videoView: IVideoView? = null
    override var dataSource: GMedia? = null
    override val loadedLength get() = length
    override val length get() = player?.duration ?: 0L
    override val currentPosition get() = player?.currentPosition ?: 0L
    override val isPlaying get() = player?.isPlaying ?: false
    // Nothing is decoded, so no video size is known.
    override val videoWidth get() = 0
    override val videoHeight get() = 0
    final override var playerState = IPlayer.State.IDLE
        private set(value) {
            if (field == value) return
            field = value
            onStateChangedListener?.onChange(value)
        }

    override var onInfoListener: IPlayer.OnInfoListener? = null
    override var onVideoSizeChangedListener: IPlayer.OnVideoSizeChangedListener? = null
    override var onStateChangedListener: IPlayer.OnStateChangedListener? = null
    override var onBufferingUpdateListener: IPlayer.OnBufferingUpdateListener? = null
    override var onErrorListener: IPlayer.OnErrorListener? = null

    override fun play(initialSeek: Long) {
        val media = dataSource ?: return
        handler.removeCallbacksAndMessages(null)
        player?.release()
        val p = IjkMediaPlayer()
        player = p
        p.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", media.bufferSize)
        p.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", if (media.dropFrames) 1L else 0L)
        p.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", if (media.useMediaCodec) 1L else 0L)
        p.isLooping = media.isLooping
        p.setDataSource(media.uri ?: "", media.userAgent?.let { mapOf("User-Agent" to it) })
        p.setSurface(videoView?.surface)
        videoView?.onSurfaceChangedListener = IVideoView.OnSurfaceChangedListener { player?.setSurface(it) }
        p.setOnPreparedListener {
            if (initialSeek > 0) p.seekTo(initialSeek)
            p.start()
            playerState = IPlayer.State.PLAYING
            onInfoListener?.onInfo(IPlayer.INFO_PLAYING_STARTED, 0)
            videoView?.videoController?.hideLoader()
        }
        p.setOnErrorListener { _, what, extra ->
            playerState = IPlayer.State.IDLE
            onErrorListener?.onError(what, extra)
            videoView?.videoController?.hideLoader()
            if (media.retryOnError) handler.postDelayed({ play(initialSeek) }, media.retryInterval)
            true
        }
        p.setOnCompletionListener {
            playerState = IPlayer.State.COMPLETED
            onInfoListener?.onInfo(IPlayer.INFO_PLAYBACK_COMPLETE, 0)
        }
        p.setOnSeekCompleteListener {
            if (playerState == IPlayer.State.SEEKING) {
                playerState = if (p.isPlaying) IPlayer.State.PLAYING else IPlayer.State.PAUSED
                onInfoListener?.onInfo(IPlayer.INFO_SEEK_COMPLETE, 0)
            }
        }
        playerState = IPlayer.State.BUFFERING
        p.prepareAsync()
    }

    override fun resume() {
        if (playerState != IPlayer.State.PAUSED) return
        player?.start()
        playerState = IPlayer.State.PLAYING
    }

    override fun pause() {
        if (playerState != IPlayer.State.PLAYING) return
        player?.pause()
        playerState = IPlayer.State.PAUSED
    }

    override fun seek(msec: Long) = seekTo(currentPosition + msec)

    override fun seekTo(msec: Long) {
        if (playerState != IPlayer.State.PLAYING && playerState != IPlayer.State.PAUSED) return
        playerState = IPlayer.State.SEEKING
        player?.seekTo(msec)
    }

    override fun stop() {
        handler.removeCallbacksAndMessages(null)
        player?.pause()
        playerState = IPlayer.State.STOPPED
    }

    override fun release(targetState: IPlayer.State) {
        handler.removeCallbacksAndMessages(null)
        player?.release()
        player = null
        playerState = targetState
    }

    override fun setLooping(looping: Boolean) {
        dataSource?.isLooping = looping
        player?.isLooping = looping
    }

    override fun setVolume(volume: Float) {
        player?.setVolume(volume, volume)
    }
}
