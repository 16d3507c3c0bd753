package com.brabetor.gmediaplayer

import android.view.Surface
import android.view.SurfaceHolder

interface IVideoView {
    /**
     * surface and surfaceHolder are nullable, so callers must handle null.
     */
    val surface: Surface?
    val surfaceHolder: SurfaceHolder?
    val height: Int
    val width: Int
    var videoController: IMediaController?
    var onSurfaceChangedListener: IVideoView.OnSurfaceChangedListener?

    fun attached()

    fun release()

    fun setOpaqueSurface()

    fun updateSubtitles(subtitle: String)

    /**
     * The ratio is given as numerator and denominator, for example 16 and 9.
     */
    fun setAspectRatio(num: Int, den: Int)

    interface OnSurfaceChangedListener {
        fun onSurfaceChanged(surface: Surface?)
    }
}
