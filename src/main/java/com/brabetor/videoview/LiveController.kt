package com.brabetor.videoview

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.brabetor.R
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.data.Epg
import com.brabetor.gmediaplayer.IMediaController
import com.brabetor.utils.Prefs
import com.brabetor.utils.gone
import com.brabetor.utils.visible
import kotlinx.android.synthetic.main.view_live_controller.view.*

class LiveController(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), IMediaController {
    // Same rule as the players' clock: 12 gives "09:05 PM", anything else "21:05".
    private val timeFormat by lazy { if (Prefs(context).timeformat == 12) "hh:mm a" else "HH:mm" }

    init {
        View.inflate(context, R.layout.view_live_controller, this)
    }

    fun setNextClick(click: () -> Unit) = lcNextButton.setOnClickListener { click() }

    fun setPrevClick(click: () -> Unit) = lcPrev.setOnClickListener { click() }

    fun setPlaylistClick(click: () -> Unit) = lcPlaylist.setOnClickListener { click() }

    override fun showLoader() {
        lcLoader.visible()
    }

    override fun hideLoader() {
        lcLoader.gone()
    }

    fun setImage(url: String?) {
        Glide.with(this).load(url).into(lcImage)
    }

    fun setTitle(title: String) {
        lcTitle.text = title
    }

    fun setCurrentProgram(epg: Epg?) = show(lcCurrent, epg)

    fun setNextProgram(epg: Epg?) = show(lcNext, epg)

    private fun show(view: TextView, epg: Epg?) {
        view.text = if (epg == null) "" else String.format("%s - %s  %s",
                epg.startTimestamp.formatToPattern(timeFormat), epg.stopTimestamp.formatToPattern(timeFormat), epg.title ?: "")
    }

    // Any key shows the info bar again, which the channel list hid; the activity handles the D-pad.
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        visible()
        return false
    }
}
