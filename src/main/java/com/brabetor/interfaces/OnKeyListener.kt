/*
 * Lets a component receive forwarded key down and key up events.
 */
package com.brabetor.interfaces

import android.view.KeyEvent

interface OnKeyListener {
    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean
    fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean
}
