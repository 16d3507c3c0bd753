/*
 * Exposes a SurfaceView as an IVideoView so a player can draw into its Surface. All three
 * constructors register the same holder callback, which forwards the holder's surface to the one
 * registered listener on creation and on every size or format change; destruction is not
 * forwarded. The listener is held in a single field, so setting a new one replaces the old, and
 * passing null silences the callbacks.
 */
package com.brabetor.view

import android.content.Context
import android.util.AttributeSet
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.brabetor.gmediaplayer.IMediaController
import com.brabetor.gmediaplayer.IVideoView

class LVideoView : SurfaceView, IVideoView {
    /**
     * Read on each surface callback, so a listener set after the surface exists misses the
     * creation event and hears nothing until the next change.
     */
    private var surfaceListener: IVideoView.OnSurfaceChangedListener?= null

    constructor(ctx: Context) : super(ctx) {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(
                holder: SurfaceHolder?,
                format: Int,
                width: Int,
                height: Int
            ) {
                // surfaceChanged follows surfaceCreated, so a listener typically hears of a new
                // surface twice and should tolerate repeated calls with the same Surface.
                surfaceListener?.onSurfaceChanged(holder?.surface)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder?) {
            }

            override fun surfaceCreated(holder: SurfaceHolder?) {
                surfaceListener?.onSurfaceChanged(holder?.surface)
            }
        })
    }

    /**
     * Layout-inflation constructor; registers the same callback as the one above.
     */
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(
                holder: SurfaceHolder?,
                format: Int,
                width: Int,
                height: Int
            ) {
                surfaceListener?.onSurfaceChanged(holder?.surface)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder?) {
            }

            override fun surfaceCreated(holder: SurfaceHolder?) {
                surfaceListener?.onSurfaceChanged(holder?.surface)
            }
        })
    }

    /**
     * defStyleRes goes to SurfaceView's three-argument constructor, where it is the default style
     * attribute.
     */
    constructor(ctx: Context, attrs: AttributeSet, defStyleRes: Int) : super(ctx, attrs, defStyleRes) {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(
                holder: SurfaceHolder?,
                format: Int,
                width: Int,
                height: Int
            ) {
                surfaceListener?.onSurfaceChanged(holder?.surface)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder?) {
            }

            override fun surfaceCreated(holder: SurfaceHolder?) {
                surfaceListener?.onSurfaceChanged(holder?.surface)
            }
        })
    }

    override fun getVideoController(): IMediaController? {
        TODO("not implemented")
    }

    override fun setVideoController(value: IMediaController?) {

    }

    /**
     * Returns the holder's current Surface, which may be invalid before surfaceCreated or after
     * destruction.
     */
    override fun getSurface(): Surface {
        return holder.surface
    }

    override fun getSurfaceHolder(): SurfaceHolder {
        return holder
    }

    override fun getOnSurfaceChangedListener(): IVideoView.OnSurfaceChangedListener? {
        return surfaceListener
    }

    override fun setOnSurfaceChangedListener(onSurfaceChangedListener: IVideoView.OnSurfaceChangedListener?) {
        surfaceListener = onSurfaceChangedListener
    }

    override fun setOpaqueSurface() {

    }

    override fun setAspectRatio(num: Int, den: Int) {

    }

    override fun attached() {
        TODO("not implemented")
    }

    override fun updateSubtitles(subtitle : String) {
        TODO("not implemented")
    }

    override fun release() {

    }
}
