package com.brabetor.videoview

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.widget.FrameLayout
import com.brabetor.gmediaplayer.IMediaController
import com.brabetor.gmediaplayer.IVideoView
import com.brabetor.view.LVideoView

class VideoView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), IVideoView {
    private val video = LVideoView(context)
    private var controller: IMediaController? = null

    init {
        addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun getSurface(): Surface? = video.holder.surface

    override fun getSurfaceHolder(): SurfaceHolder = video.holder

    override fun getVideoController() = controller

    override fun setVideoController(videoController: IMediaController?) {
        controller = videoController
    }

    override fun getOnSurfaceChangedListener(): IVideoView.OnSurfaceChangedListener? =
            video.getOnSurfaceChangedListener()

    override fun setOnSurfaceChangedListener(listener: IVideoView.OnSurfaceChangedListener?) {
        video.setOnSurfaceChangedListener(listener)
    }

    override fun attached() {}

    override fun release() = video.release()

    override fun setOpaqueSurface() = video.setOpaqueSurface()

    override fun updateSubtitles(subtitle: String) {}

    override fun setAspectRatio(num: Int, den: Int) = video.setAspectRatio(num, den)

    override fun onKeyUp(keyCode: Int, event: KeyEvent?) = controller?.onKeyUp(keyCode, event) ?: false
}
