/*
 * Hosts the home screen. It connects Core to the saved server and user, shows HomeFragment in the
 * content container and passes key events to the fragment there. Two Rx intervals run for the
 * activity's lifetime: a one-second clock for the time and date labels, and a repeating
 * interstitial ad load. Both are disposed in onDestroy together with the composite set. On
 * creation it also starts a playlist sync or EPG refresh when the stored update time is more than
 * a day old.
 */
package com.brabetor.activity

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.TextView
import com.brabetor.R
import com.brabetor.core.api.Core
import com.brabetor.core.api.XCodesAdapter
import com.brabetor.core.common.Utils
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.common.now
import com.brabetor.core.data.ServerInfo
import com.brabetor.core.data.UserInfo
import com.brabetor.core.epg.EpgService
import com.brabetor.fragments.HomeFragment
import com.brabetor.interfaces.OnKeyListener
import com.brabetor.utils.Constants
import com.brabetor.utils.Interstitial
import com.brabetor.utils.Prefs
import com.brabetor.utils.invisible
import com.brabetor.utils.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_home.*
import java.util.concurrent.TimeUnit

class HomeActivity : BaseActivity() {
    private val prefs: Prefs by lazy { Prefs(this) }
    private val server: ServerInfo by lazy { Utils.getServerInfo() }
    private val user: UserInfo by lazy { Utils.getUserInfo() }

    private val compositeDisposable = CompositeDisposable()
    var timerDisposable: Disposable? = null
    private var adDisposable: Disposable? = null

    val memoryInfo: ActivityManager.MemoryInfo
        get() {
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            manager.getMemoryInfo(info)
            return info
        }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Core is initialized here, before updateData calls Core.syncData.
        Core.initialize(XCodesAdapter.create(server.urlWithPort(), user.username, user.password))
        // The first ad loads after 600 seconds, then one every 1800 seconds: at 10, 40 and 70
        // minutes, and so on.
        adDisposable = Observable.interval(TimeUnit.MINUTES.toSeconds(10), TimeUnit.MINUTES.toSeconds(30), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({
                    Interstitial(this, arrayOf(Constants.INTERSTITIAL_PUBLISHER_ID, "/", Constants.INTERSTITIAL_AD_UNIT_ID)).load()
                }, {
                    e -> e.printStackTrace()
                })
        compositeDisposable.add(Observable.create<Unit> {
        }.subscribe())

        // With no initial delay the clock labels fill in at once, then refresh each second.
        timerDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateInfo() }, { it.printStackTrace() })
        supportFragmentManager.beginTransaction().replace(R.id.content, HomeFragment()).commit()
        updateData()
    }

    fun setAppTitle(title: String) {
        findViewById<TextView>(R.id.txtTitle)?.text = title
    }

    fun showSettings(shouldShow: Boolean) {
        takeIf { shouldShow }?.let {
            btnSettings.visible()
        } ?: btnSettings.invisible()
    }

    fun updateInfo() {
        findViewById<TextView>(R.id.txtTime)?.post {
            // A timeformat of 12 gives a 12-hour pattern such as 03:05 PM. Any other value gives
            // 24-hour time such as 15:05.
            txtTime?.text = now().formatToPattern(takeIf { prefs.timeformat == 12 }?.let { "hh:mm a" } ?: "HH:mm")
        }
        txtDate.post {
            txtDate.text = now().formatToPattern("MMMM dd, yyyy")
        }
    }

    fun updateData() {
        // Both checks treat data as stale once 24 hours have passed since the saved time. For
        // example, saved at 08:00 yesterday plus 24 hours is 08:00 today, so at 09:00 it updates.
        val shouldUpdatePlaylist = prefs.autoSyncPlaylist && Utils.getPlaylistUpdateTime() + TimeUnit.DAYS.toMillis(1) < System.currentTimeMillis()
        val shouldUpdateEpg = Utils.getEpgUpdateTime() + TimeUnit.DAYS.toMillis(1) < System.currentTimeMillis()
        if (shouldUpdatePlaylist) {
            // After a successful playlist sync, the new time is stored and the EPG refresh
            // follows. The EPG branch below therefore runs only when no playlist sync happens.
            compositeDisposable.add(Core.syncData().doOnComplete {
                Utils.savePlaylistUpdateTime(System.currentTimeMillis())
                updateEpg()
            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({}, { it.printStackTrace() }))
        } else if (shouldUpdateEpg) {
            updateEpg()
        }

    }

    /**
     * The fragment is asked first, and a true result from its handler consumes the event.
     * Otherwise default handling applies.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val fragment = supportFragmentManager.findFragmentById(R.id.content)
        if (fragment is OnKeyListener && fragment.onKeyDown(keyCode, event)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val fragment = supportFragmentManager.findFragmentById(R.id.content)
        if (fragment is OnKeyListener && fragment.onKeyUp(keyCode, event)) return true
        return super.onKeyUp(keyCode, event)

    }

    fun updateEpg() {
        val intent = Intent(this, EpgService::class.java)
        // Checks staleness again and also requires autoSyncEpg, so EpgService starts only when
        // that setting is on.
        if (prefs.autoSyncEpg && Utils.getEpgUpdateTime() + TimeUnit.DAYS.toMillis(1) < System.currentTimeMillis()) {
            startService(intent)
        }
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        timerDisposable?.dispose()
        adDisposable?.dispose()
        super.onDestroy()
    }
}
