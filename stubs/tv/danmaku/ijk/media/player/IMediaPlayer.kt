// Stands in for ijkplayer's IMediaPlayer (its listener types and an error code); ijkplayer's
// decoder and renderer are not rebuilt here.
package tv.danmaku.ijk.media.player

/**
 * Unlike ijkplayer's IMediaPlayer, declares no playback methods to call.
 */
interface IMediaPlayer {
    companion object {
        const val MEDIA_ERROR_IO = -1004
    }

    fun interface OnPreparedListener {
        fun onPrepared(mp: IMediaPlayer)
    }

    fun interface OnErrorListener {
        fun onError(mp: IMediaPlayer, what: Int, extra: Int): Boolean
    }

    fun interface OnCompletionListener {
        fun onCompletion(mp: IMediaPlayer)
    }

    fun interface OnSeekCompleteListener {
        fun onSeekComplete(mp: IMediaPlayer)
    }
}
