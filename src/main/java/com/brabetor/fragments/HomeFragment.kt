/*
 * Builds the home screen: navigation buttons that swap fragments into R.id.content or open other
 * screens, a subscription line, a banner ad, and a memory gauge refreshed every second.
 * onViewCreated wires all of this and starts an RxJava interval whose ticks call updateInfo on the
 * main thread. updateInfo posts work to the view, reads system memory through the memoryInfo
 * getter, sets and tints the gauge, and writes a status sentence. onDestroyView disposes the
 * interval and destroys the AdView, so both are released along with the view.
 */
package com.brabetor.fragments

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.appnext.banners.BannerAdRequest
import com.appnext.sdk.adapters.admob.banners.AppnextAdMobBannerAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.brabetor.R
import com.brabetor.activity.EpgActivity
import com.brabetor.activity.HomeActivity
import com.brabetor.core.api.Core
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.common.Utils
import com.brabetor.core.data.UserInfo
import com.brabetor.dialog.AccountFragment
import com.brabetor.utils.Constants
import com.brabetor.utils.buildAdId
import com.brabetor.utils.scaler

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class HomeFragment : Fragment() {

    /**
     * Holds the one-second ticker started in onViewCreated; it is disposed in onDestroyView so
     * that no ticks reach a fragment without a view.
     */
    var timerDisposable: Disposable? = null

    /**
     * Each read queries the ActivityManager again, so every access yields a fresh snapshot and two
     * reads in one update may differ slightly.
     */
    private val memoryInfo: ActivityManager.MemoryInfo
        get() {
            val am = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            am.getMemoryInfo(memoryInfo)
            return memoryInfo
        }

    /**
     * Loaded on first access, which happens in onViewCreated when the subscription text is built.
     */
    val user: UserInfo by lazy { Utils.getUserInfo() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Title and settings changes apply only when the host is a HomeActivity; any other host
        // skips them.
        if (activity is HomeActivity) {
            val activity = activity as HomeActivity
            activity.setAppTitle("")
            activity.showSettings(true)
        }

        // The first tick arrives one second after subscribing, not at once, so the gauge stays
        // empty for that first second.
        timerDisposable = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateInfo() }, { it.printStackTrace() })

        // expDate is multiplied by 1000 before formatting, so it is treated as seconds; zero or a
        // negative value shows the unlimited text.
        view.findViewById<TextView>(R.id.txtSubscription).text = if (user.expDate > 0)
            "YOUR SUBSCRIPTION ENDS ON ${(user.expDate * 1000).formatToPattern("dd/MM/yyyy")}"
        else "YOUR SUBSCRIPTION IS UNLIMITED"

        // Focus changes go to scaler with a factor of 1.2 for the tiles; the settings icon below
        // uses 1.35.
        view.findViewById<LinearLayout>(R.id.btnLiveTv).setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.2f) }
        view.findViewById<LinearLayout>(R.id.btnMovies).setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.2f) }
        view.findViewById<LinearLayout>(R.id.btnSeries).setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.2f) }
        view.findViewById<LinearLayout>(R.id.btnEpg).setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.2f) }
        view.findViewById<LinearLayout>(R.id.btnAccount).setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.2f) }
        view.findViewById<LinearLayout>(R.id.btnSearch).setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.2f) }
        view.findViewById<ImageView>(R.id.btnSettings).setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.35f) }

        // Every navigation transaction is added to the back stack, so Back returns to this home
        // screen.
        view.findViewById<ImageView>(R.id.btnSettings)
                .setOnClickListener { fragmentManager?.beginTransaction()?.addToBackStack(null)?.replace(R.id.content, SettingsFragment())?.commit() }

        view.findViewById<LinearLayout>(R.id.btnSearch)
                .setOnClickListener { fragmentManager?.beginTransaction()?.addToBackStack(null)?.replace(R.id.content, SearchFragment())?.commit() }

        view.findViewById<LinearLayout>(R.id.btnLiveTv)
                .setOnClickListener { fragmentManager?.beginTransaction()?.addToBackStack(null)?.replace(R.id.content, LiveFragment())?.commit() }

        view.findViewById<LinearLayout>(R.id.btnMovies)
                .setOnClickListener { fragmentManager?.beginTransaction()?.addToBackStack(null)?.replace(R.id.content, FragmentVod.create(FragmentVod.TYPE.MOVIE))?.commit() }

        view.findViewById<LinearLayout>(R.id.btnSeries)
                .setOnClickListener { fragmentManager?.beginTransaction()?.addToBackStack(null)?.replace(R.id.content, FragmentVod.create(FragmentVod.TYPE.SERIES))?.commit() }

        view.findViewById<LinearLayout>(R.id.btnEpg)
                .setOnClickListener { fragmentManager?.beginTransaction()?.addToBackStack(null)?.replace(R.id.content, CategoriesFragment.create(CategoriesFragment.TYPE.EPG))?.commit() }

        // On logout, Core.logout runs first and then the dialog's host activity is finished.
        view.findViewById<LinearLayout>(R.id.btnAccount).setOnClickListener {
            val accountFragment = AccountFragment()
            accountFragment.setOnLogoutClick {
                Core.logout()
                accountFragment.activity?.finish()
            }
            accountFragment.show(fragmentManager, null)
        }


        view.findViewById<LinearLayout>(R.id.btnEpg).setOnClickListener { startActivity(Intent(context, EpgActivity::class.java)) }

        // Gives the Live TV button the initial focus.
        view.findViewById<LinearLayout>(R.id.btnLiveTv).requestFocus()


        //banners ad
        val bannerAdRequest = BannerAdRequest()
        bannerAdRequest.postback = "value"
        // The request is serialized into a bundle under a fixed key and handed to the ad request
        // as extras for the Appnext adapter class.
        val serializableDataBundle = Bundle()
        serializableDataBundle.putSerializable("AppNextBannerAdRequestKey", bannerAdRequest)

        // The AdView is created in code and added to adContainer before loading; onDestroyView
        // later expects it to be that container's first child.
        val adView = AdView(context!!)
        adView.adSize = AdSize.SMART_BANNER
        // The unit id is assembled from the publisher id, a slash and the ad unit id.
        adView.adUnitId = buildAdId(arrayOf(Constants.BANNER_PUBLISHER_ID, "/", Constants.BANNER_AD_UNIT_ID))

        view.findViewById<FrameLayout>(R.id.adContainer).addView(adView)
        adView.loadAd(AdRequest.Builder().addCustomEventExtrasBundle(AppnextAdMobBannerAdapter::class.java, serializableDataBundle).build())

    }

    /**
     * Runs once per tick and defers its work with post to the comment text view.
     */
    fun updateInfo() {
        view!!.findViewById<TextView>(R.id.txtComment)?.post {
            // The view may be gone by the time a posted update runs.
            if (view == null) return@post
            // memory values in MB
            val freeMemory = (memoryInfo.availMem / MB).toInt()
            // The bar's max is total memory and its progress is used memory, both in MB; for
            // example, 2048 MB total with 600 MB free gives progress 1448 of 2048.
            view!!.findViewById<ProgressBar>(R.id.pgbMemory)?.max = (memoryInfo.totalMem / MB).toInt()
            view!!.findViewById<ProgressBar>(R.id.pgbMemory)?.progress = ((memoryInfo.totalMem - memoryInfo.availMem) / MB).toInt()

            // Only the progress layer of the LayerDrawable is tinted, so the background layer
            // keeps its colour.
            val progress = (view!!.findViewById<ProgressBar>(R.id.pgbMemory)?.progressDrawable) as LayerDrawable?

            progress?.let { drawable ->
                val progressDrawable = drawable.findDrawableByLayerId(android.R.id.progress)
                // setTint returns Unit, so run turns each branch into its label while tinting as a
                // side effect. For example, 629145600 bytes free is 600 MB, which is Good and
                // green; 550 MB is Stable and orange; 499 MB is Bad and red.
                val status = when {
                    freeMemory >= 600 -> DrawableCompat.setTint(progressDrawable, Color.GREEN).run { "Good" }
                    freeMemory >= 500 -> (DrawableCompat.setTint(progressDrawable, Color.parseColor("#FFEF6C00"))).run { "Stable" }
                    else -> DrawableCompat.setTint(progressDrawable, Color.RED).run { "Bad" }
                }

                // The sentence reports free MB against the total in max, for example 600 of 2048.
                view!!.findViewById<TextView>(R.id.txtComment)?.text =
                        String.format("%d of %d MBs, System is in %s State to run this app", freeMemory, view!!.findViewById<ProgressBar>(R.id.pgbMemory)?.max, status)

            }
        }
    }

    override fun onDestroyView() {
        // Cleanup runs before super so that view is still available for finding the AdView.
        timerDisposable?.dispose()
        (view?.findViewById<FrameLayout>(R.id.adContainer)?.getChildAt(0) as? AdView)?.destroy()
        super.onDestroyView()
    }

    companion object {
        /**
         * Bytes per megabyte, 1024 × 1024, used to turn the byte counts from MemoryInfo into MB.
         */
        private const val MB = 1048576L
    }
}
