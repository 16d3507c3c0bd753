/*
 * Declares the contract for a media player. It covers the playback controls, read-only position
 * and size values, a State enum for the player's lifecycle, numeric info codes, and nullable
 * listener slots that implementations call back into. Callers set a data source and a video view,
 * then drive the player with play, pause, resume, seek, stop and release.
 */
package com.brabetor.gmediaplayer

import java.io.IOException

interface IPlayer {
    enum class State {
        IDLE, BUFFERING, PLAYING, PAUSED, STOPPED, RELEASED, SEEKING, COMPLETED
    }

    companion object {
        /**
         * The codes live in the companion object, so callers read them as IPlayer.INFO_STOPPED and
         * so on without needing an instance.
         */
        val INFO_STOPPED = 1000
        val INFO_BUFFERING_STARTED = 1001
        val INFO_BUFFERING_COMPLETED = 1002
        val INFO_PLAYING_STARTED = 1003
        val INFO_SEEK_COMPLETE = 1004
        val INFO_PLAYBACK_COMPLETE = 1005
    }

    var videoView: IVideoView?
    var dataSource: GMedia?
    val loadedLength: Long
    val length: Long
    val currentPosition: Long

    val isPlaying: Boolean
    val videoWidth: Int
    val videoHeight: Int
    val playerState: State

    var onInfoListener: OnInfoListener?
    var onVideoSizeChangedListener: IPlayer.OnVideoSizeChangedListener?
    var onStateChangedListener: IPlayer.OnStateChangedListener?
    var onBufferingUpdateListener: IPlayer.OnBufferingUpdateListener?
    var onErrorListener: IPlayer.OnErrorListener?

    @Throws(IOException::class)
    fun play(initialSeek: Long = 0)

    fun resume()

    fun pause()

    fun seek(msec: Long)

    fun seekTo(msec: Long)

    fun stop()

    /**
     * Default arguments declared in an interface are inherited by overriding implementations,
     * which cannot declare their own. So play() always starts at 0 and release() always targets
     * RELEASED unless the caller passes a value.
     */
    fun release(targetState: State = State.RELEASED)

    fun setLooping(looping: Boolean)

    fun setVolume(volume: Float)

    interface OnStateChangedListener {
        fun onChange(state: IPlayer.State)
    }

    interface OnBufferingUpdateListener {
        fun onUpdate(percent: Int)
    }

    interface OnInfoListener {
        fun onInfo(what: Int, extra: Int)
    }

    interface OnErrorListener {
        fun onError(what: Int, extra: Int)
    }

    interface OnVideoSizeChangedListener {
        fun onChange(width: Int, height: Int)
    }
}
