/*
 * Base for the app's dialogs: onCreateDialog takes the dialog built by DialogFragment, removes its
 * title bar and hides the navigation and status bars in sticky immersive mode. Subclasses inherit
 * this window setup just by extending the class.
 */
package com.brabetor.dialog

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.View
import android.view.Window

abstract class BaseDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState)
        // Must come before any content is attached to the dialog's window, which DialogFragment
        // does later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val decorView = dialog.window.decorView
        decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // Re-apply the immersive flags whenever the system bars come back
        decorView?.setOnSystemUiVisibilityChangeListener {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        return dialog
    }
}
