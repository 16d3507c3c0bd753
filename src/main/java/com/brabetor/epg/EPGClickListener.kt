/*
 * Callbacks for clicks and long clicks on the guide's channel cells and programmes, and for a
 * reset button.
 */
package com.brabetor.epg

import com.brabetor.core.data.Epg
import com.brabetor.core.data.Stream

interface EPGClickListener {
    fun onChannelClicked(channelPosition: Int, epgChannel: Stream?)

    fun onEventClicked(channelPosition: Int, programPosition: Int, epgEvent: Epg?)

    fun onEventLongClicked(channelPosition: Int, programPosition: Int, epgEvent: Epg?)

    fun onResetButtonClicked()
}
