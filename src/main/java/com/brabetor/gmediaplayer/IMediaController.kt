package com.brabetor.gmediaplayer

import android.view.KeyEvent

interface IMediaController {
    fun showLoader()

    fun hideLoader()

    fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean
}
