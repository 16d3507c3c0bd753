/*
 * Base activity for the app's screens, built on PermisoActivity. On creation it switches the
 * window to immersive full-screen mode, and it puts that mode back three seconds after any change
 * to system UI visibility. It can also report a Base64 SHA-1 digest of the app's signing
 * certificate.
 */
package com.brabetor.activity

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import android.view.View
import com.greysonparrelli.permiso.PermisoActivity
import java.security.MessageDigest

abstract class BaseActivity : PermisoActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rootView = window.decorView
        if (rootView != null) {
            val immersiveVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
            rootView.systemUiVisibility = immersiveVisibility
            // Re-apply immersive mode shortly after the system bars are shown
            rootView.setOnSystemUiVisibilityChangeListener {
                rootView.postDelayed({
                    rootView.systemUiVisibility = immersiveVisibility
                }, 3000)
            }
        }

    }

    /**
     * Only the first signature is hashed. Base64.DEFAULT ends its output with a line break, and
     * trimEnd removes it so the result is one line.
     */
    fun getHash(): String {
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        val sig = info.signatures[0]
        val md = MessageDigest.getInstance("SHA1")
        md.update(sig.toByteArray())
        val signed = Base64.encodeToString(md.digest(), Base64.DEFAULT)
        return signed.trimEnd('\n')
    }
}
