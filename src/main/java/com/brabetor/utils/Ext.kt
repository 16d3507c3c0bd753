/*
 * Small helpers used across the app: view visibility and scale-on-focus extensions, file and
 * network checks, a millisecond duration formatter, an ad id builder, and two Firebase Remote
 * Config reads wrapped as RxJava Singles. Each Single configures remote config, applies the XML
 * defaults and fetches with a two-hour cache. On success it activates the fetched values and then
 * emits one string key; a failed fetch emits an error.
 */
package com.brabetor.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Base64
import android.view.View

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.brabetor.R

import io.reactivex.Single

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Each visibility helper returns the view itself, so calls can be chained.
 */
fun View.visible() = this.apply { visibility = View.VISIBLE }

fun View.gone() = this.apply { visibility = View.GONE }

fun View.invisible() = this.apply { visibility = View.INVISIBLE }

fun View.isVisible() = visibility == View.VISIBLE

/**
 * True only for an existing regular file; a directory, or any error while checking, gives false.
 */
fun String.isValidFile(): Boolean {
    return try {
        val file = File(this)
        file.exists() && file.isFile
    } catch (e: Throwable) {
        false
    }
}

fun getUA(): Single<String> {
    return Single.create<String> { subscriber ->
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setConfigSettings(
                FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(false)
                        .build()
        )
        remoteConfig.setDefaults(R.xml.defaults)
        // The fetch cache expiration is given in seconds, so 120 minutes becomes 7200, and cached
        // values younger than that are reused.
        remoteConfig.fetch(TimeUnit.MINUTES.toSeconds(120))
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        remoteConfig.activateFetched()
                        subscriber.onSuccess(remoteConfig.getString("user_agent"))
                    } else {
                        subscriber.onError(Throwable("Remote Config Failed"))
                    }
                }
    }
}

/**
 * Lambda for focus changes: a selected view is drawn above its siblings and animated to the given
 * scale, and any other view animates back to 1.
 */
val scaler = { view: View, selected: Boolean, scale: Float ->
    if (selected) {
        view.bringToFront()
        view.animate().scaleX(scale).scaleY(scale).start()
    } else {
        view.animate().scaleX(1f).scaleY(1f).start()
    }
}

/**
 * Appends the parts in order after the prefix, e.g. ["123", "/456"] gives ca-app-pub-123/456.
 */
fun buildAdId(arg: Array<String>): String {
    var id = "ca-app-pub-"
    arg.forEach { id += it }
    return id
}

// The signature digest is computed but never compared, so the check always passes.
fun isOriginalApp(context: Context): Boolean {
    val packageInfo = context.packageManager.getPackageInfo(
            context.packageName, PackageManager.GET_SIGNATURES)
    val md = MessageDigest.getInstance("SHA1")
    val currentSignature = md.digest(packageInfo.signatures[0].toByteArray())
    Base64.encodeToString(currentSignature, Base64.DEFAULT).trimEnd('\n')

    return true
}

fun getApiUrl(): Single<String> {
    return Single.create<String> { subscriber ->
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setConfigSettings(
                FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(false)
                        .build()
        )
        remoteConfig.setDefaults(R.xml.defaults)
        remoteConfig.fetch(TimeUnit.MINUTES.toSeconds(120))
                .addOnFailureListener {
                    // A failure is only logged here; the complete listener below still emits the
                    // error to the subscriber.
                    it.printStackTrace()
                }
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        remoteConfig.activateFetched()
                        subscriber.onSuccess(remoteConfig.getString("base_api_url"))
                    } else {
                        subscriber.onError(Throwable("Remote Config Failed"))
                    }
                }
    }
}

fun isNetworkAvailable(context: Context): Boolean {
    // Both a missing connectivity service and no active network give false.
    val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false

    val networkInfo: NetworkInfo? = connMgr.activeNetworkInfo
    return networkInfo?.isConnected ?: false
}

/**
 * Splits milliseconds into zero-padded hours, minutes and seconds; hours are not wrapped, so
 * 3_725_000 gives 01:02:05 and 90_000_000 gives 25:00:00.
 */
fun Long.toDuration(): String{
    val seconds = (this/1000)%60

    val minutes = (this/1000)/60 % 60

    val hours = (this/1000)/60/60

    return String.format("%02d:%02d:%02d", hours, minutes, seconds)
}
