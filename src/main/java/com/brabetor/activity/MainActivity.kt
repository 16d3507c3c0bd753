/*
 * Startup screen that loads an interstitial ad, warns on low free memory, then either sends the
 * user to LoginActivity or logs in with the stored credentials. login() resolves apiUrl, builds
 * the login request through XCodesAdapter on the io scheduler and handles the result on the main
 * thread. A successful login saves user and server info and opens HomeActivity. Error HTTP
 * statuses are reported through errorHandler and other failures through the subscribe error
 * branch, and both paths end in showErrorDialog, whose buttons retry, exit or go to LoginActivity.
 */
package com.brabetor.activity

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.Log
import com.brabetor.R
import com.brabetor.core.api.XCodesAdapter
import com.brabetor.core.common.Utils
import com.brabetor.core.data.UserInfo
import com.brabetor.utils.Constants
import com.brabetor.utils.Interstitial
import com.brabetor.utils.getApiUrl
import com.brabetor.utils.isNetworkAvailable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.Response
import retrofit2.HttpException
import java.net.URLEncoder

class MainActivity : BaseActivity() {

    val tokenUrl: String = "%s?password=%s&token=%s&action=update_token"
    /**
     * Filled by String.format with the resolved API URL and the URL-encoded password, in that
     * order.
     */
    val loginUrl: String = "%s?password=%s&action=login"

    /**
     * Lazy, so getApiUrl() runs once on first access and every later login() call reuses the same
     * Single.
     */
    val apiUrl: Single<String> by lazy { getApiUrl() }
    private lateinit var userInfo: UserInfo

    /**
     * Handed to XCodesAdapter.create; maps the status code to a message, e.g. 404 falls through to
     * the connection message. runOnUiThread posts the dialog to the main thread whichever thread
     * invokes the handler.
     */
    val errorHandler: (Response) -> Unit = { response: Response ->
        val msg = when (response.code()) {
            401 -> "Invalid Code. Please retry with a valid code"
            500 -> "Server error. Please try again later"
            else -> "Connection Error. Please make sure you have an active internet connection"
        }
        runOnUiThread {
            showErrorDialog(msg)
        }
    }

    private fun getMemoryInfo(): ActivityManager.MemoryInfo {
        val mi = ActivityManager.MemoryInfo()
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)
        return mi
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Interstitial(this, arrayOf(Constants.INTERSTITIAL_PUBLISHER_ID, "/", Constants.INTERSTITIAL_AD_UNIT_ID)).load()

        // 1048576 is 1024 * 1024, so this converts bytes to MiB; with 400 MiB free the warning
        // appears, but startup still continues.
        val availableMegs = getMemoryInfo().availMem / 1048576L
        if (availableMegs.toInt() < 512) {
            AlertDialog.Builder(this)
                    .setTitle("Warning!")
                    .setMessage("Your device doesn't have required 512M free memory to run app fluently. Still you can use app, anyways.")
                    .setPositiveButton("OK") { d, _ -> d.dismiss() }
                    .show()
        }

        userInfo = Utils.getUserInfo()

        // Both a stored password and a stored server are required to attempt an automatic login;
        // otherwise this activity hands off to LoginActivity and closes itself.
        if (userInfo.password.isNotEmpty() && Utils.getServer().isNotEmpty()) {
            login()
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    fun login() {
        // Checked before any request so an offline device gets a dialog with a retry option
        // instead of a failed network call.
        if (!isNetworkAvailable(this)) {
            showErrorDialog("No Network Available. Please make sure you have an active internet connection")
            return
        }

        // flatMapObservable turns the single resolved URL into the adapter's login stream.
        apiUrl.flatMapObservable { apiUrl ->
            Log.d("MainActivity", "URL $apiUrl")
            XCodesAdapter
                    .create(Utils.getServer(), userInfo.username, userInfo.password, true, errorHandler)
                    .login(String.format(loginUrl, apiUrl, URLEncoder.encode(userInfo.password, "UTF-8")))
                    .subscribeOn(Schedulers.io())

        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    response.userInfo?.let {
                        // Checks run in order: a zero auth fails first, then Expired, then
                        // Disabled. If response.userInfo is null, nothing happens and no dialog
                        // appears.
                        if (it.auth == 0) {
                            showErrorDialog("Login Failed. Please retry with a valid code")
                        } else if (it.status == "Expired") {
                            showErrorDialog("Your Account is Expired. Please contact us to renew")
                        } else if (it.status == "Disabled") {
                            showErrorDialog("Your account is Disabled. Please contact us for more information")
                        } else {
                            Utils.saveUserInfo(it)
                            Utils.saveServerInfo(response.serverInfo!!)
                            startActivity(Intent(this, HomeActivity::class.java))
                            finish()
                        }
                    }
                }, {
                    it.printStackTrace()
                    // An HTTP error status has already been reported by errorHandler.
                    if (it !is HttpException) showErrorDialog("Connection Error. Please make sure you have an active internet connection")
                })

    }

    /**
     * Not cancelable, so the user must pick one of the three buttons.
     */
    fun showErrorDialog(message: String) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle("Info")
                .setPositiveButton("Try Again") { d, _ ->
                    d.dismiss()
                    // Retries the whole flow, including the network check and a new subscription
                    // to the cached apiUrl Single.
                    login()
                }
                .setNeutralButton("Exit") { d, _ ->
                    d.dismiss()
                    finish()
                }
                .setNegativeButton("Login") { d, _ ->
                    d.dismiss()
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
                .setCancelable(false)
                .show()
    }
}
