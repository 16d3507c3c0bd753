/*
 * Exercises live and on-demand playback: the live browser inside Home, the live and VOD player
 * activities, and the IJKMediaPlayer wrapper used on its own. Playback is confirmed by the
 * requests that reach the test server for a stream's path, and player state is read by reflection
 * from each activity's private mediaPlayer field. Tests that depend on timing replace RxJava's io
 * or computation scheduler with a TestScheduler, so delayed work runs only when the test advances
 * that clock. The player activities are driven with key-up events, each followed by an idle of the
 * looper.
 */
package com.brabetor

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.brabetor.activity.HomeActivity
import com.brabetor.activity.LivePlayerActivity
import com.brabetor.activity.VodPlayerActivity
import com.brabetor.core.api.Core
import com.brabetor.core.data.Category
import com.brabetor.gmediaplayer.GMedia
import com.brabetor.gmediaplayer.IPlayer
import com.brabetor.gmediaplayer.ijk.IJKMediaPlayer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

class PlayerTest : AppTestBase() {
    /**
     * This text is appended after a path in played() when a check also covers the user agent sent
     * with the request.
     */
    private val ua = "UA=Mozilla/5.0 (Linux; Android 9; TV) IPTVPlayer/1.0"
    private lateinit var home: HomeActivity

    @Before
    fun logInAndSync() {
        home = home() as HomeActivity
    }

    /**
     * The field is null until the activity creates its player, so the waits read it with ?.
     */
    private fun player(activity: Activity) = activity.javaClass.getDeclaredField("mediaPlayer")
        .apply { isAccessible = true }.get(activity) as IPlayer?

    private fun start(type: Class<*>, extras: Intent.() -> Unit) =
        Launcher.launch(Intent(RuntimeEnvironment.getApplication(), type).apply(extras))

    private fun keyUp(activity: Activity, code: Int) {
        activity.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
        Launcher.idle()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * True once at least one request for path has been recorded within Launcher's default five
     * seconds.
     */
    private fun played(path: String) = Launcher.waitFor { requests(path).isNotEmpty() }

    /** The view of the screen that Home shows. */
    private fun screen(): View = home.supportFragmentManager.findFragmentById(R.id.content)!!.view!!

    @Test
    fun liveBrowserWrapsCategoriesPreviewsTheFocusedChannelWithItsShortEpgAndOpensThePlayer() {
        home.findViewById<View>(R.id.btnLiveTv).performClick()
        Launcher.idle()
        val screen = screen()
        val text = { id: Int -> screen.findViewById<TextView>(id).text.toString() }
        val titles = mutableListOf(text(R.id.txtTitle))
        // The two categories wrap in both directions: from General, RIGHT gives Sport, RIGHT again
        // wraps to General, and LEFT wraps back to Sport.
        for (key in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT)) {
            home.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
            titles += text(R.id.txtTitle)
        }
        assertEquals(listOf("General", "Sport", "General", "Sport"), titles)
        // One more LEFT returns to General, category 0, whose channels the rest of the test uses.
        home.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))

        val list = screen.findViewById<RecyclerView>(R.id.recyclerChannels)
        Launcher.waitFor { list.childCount == 3 }
        assertEquals(listOf("News One", "weather now", "Kids Zone"),
            (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() })
        // A long click marks the channel as a favourite in Core and shows the indicator on its
        // row.
        list.getChildAt(0).performLongClick()
        Launcher.idle()
        assertTrue(Core.getStream(101)!!.isFavorite)
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.imgFavoriteIndicator).visibility)

        // Focusing a row previews its stream and loads its short EPG, with the current programme
        // on the accent colour and the next one with no background.
        list.getChildAt(0).requestFocus()
        assertTrue(played("/live/demo/1234/101.ts $ua"))
        assertTrue(Launcher.waitFor { "News at the Hour" in text(R.id.txtEpg1) })
        assertTrue("World Report" in text(R.id.txtEpg2))
        assertEquals(home.resources.getColor(R.color.colorAccent),
            (screen.findViewById<TextView>(R.id.txtEpg1).background as ColorDrawable).color)
        assertEquals(null, screen.findViewById<TextView>(R.id.txtEpg2).background)

        // Clicking opens the full player with the stream id and the index of the category shown.
        list.getChildAt(0).performClick()
        val live = Launcher.startedActivity()!!
        assertEquals(LivePlayerActivity::class.java.name, live.component!!.className)
        assertEquals(101, live.getIntExtra("stream", -1))
        assertEquals(0, live.getIntExtra("category", -1))
    }

    @Test
    fun aLiveBrowserWithoutCategoriesShowsNoChannelsAndTakesLeft() {
        val errors = rxErrors()
        // What a sync stores from a panel that lists no categories.
        Realm.getDefaultInstance().executeTransaction { it.delete(Category::class.java) }
        home.findViewById<View>(R.id.btnLiveTv).performClick()
        Launcher.idle()
        // With no categories, LEFT must neither crash nor report an Rx error, and the channel list
        // stays empty.
        home.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(0, screen().findViewById<RecyclerView>(R.id.recyclerChannels).adapter!!.itemCount)
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun leavingTheLiveBrowserBeforeTheUserAgentOrTheShortEpgArrivesDropsThem() {
        val errors = rxErrors()
        val clock = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { clock }
        // Io and computation work both go to one TestScheduler, so nothing scheduled there runs
        // until the test advances or triggers it.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // In the false round the browser is left while the focused channel's first stage of work
        // is still queued; the true round first runs whatever is due, so it leaves one stage
        // later, with the short EPG still pending.
        for (epgPending in listOf(false, true)) {
            home.findViewById<View>(R.id.btnLiveTv).performClick()
            Launcher.idle()
            val list = screen().findViewById<RecyclerView>(R.id.recyclerChannels)
            Launcher.waitFor { list.childCount > 0 }
            list.getChildAt(0).requestFocus()
            clock.advanceTimeBy(500, TimeUnit.MILLISECONDS)
            Launcher.idle()
            if (epgPending) {
                clock.triggerActions()
                Launcher.idle()
            }
            home.supportFragmentManager.popBackStackImmediate()
            // The queued work runs only after the browser has been popped, and its late results
            // must be dropped without errors.
            clock.triggerActions()
            Launcher.idle()
        }
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun livePlayerStepsThroughThePlayingCategoryAndItsListSwitchesCategoriesAndHides() {
        // Guide data is needed for the controller's current and next programme lines checked
        // later.
        runEpgService()
        val live = start(LivePlayerActivity::class.java) { putExtra("stream", 101); putExtra("category", 0) }
        assertTrue(played("/live/demo/1234/101.ts $ua"))
        assertEquals("0001 - News One", text(live, R.id.lcTitle))
        // UP switches to the next channel of the playing category, stream 102.
        keyUp(live, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(played("/live/demo/1234/102.ts"))
        keyUp(live, KeyEvent.KEYCODE_DPAD_DOWN)
        keyUp(live, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(Launcher.waitFor { requests("/live/demo/1234/101.ts").size == 3 })
        assertEquals("0001 - News One", text(live, R.id.lcTitle))
        // The controller's next button also switches channel, so 102 is requested a second time.
        live.findViewById<View>(R.id.lcNextButton).performClick()
        assertTrue(Launcher.waitFor { requests("/live/demo/1234/102.ts").size == 2 })

        val clock = TestScheduler()
        // Only computation work goes to the TestScheduler here, so the overlays hide when the
        // clock advances while playback requests still run.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        keyUp(live, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(View.VISIBLE, live.findViewById<View>(R.id.layoutChannels).visibility)
        // The second RIGHT switches the list's category to Sport without changing what plays.
        keyUp(live, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("Sport", text(live, R.id.txtMediaTitle))
        // Ten seconds of scheduler time hide both the channel list and the controller.
        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        Launcher.idle()
        assertEquals(View.GONE, live.findViewById<View>(R.id.layoutChannels).visibility)
        assertEquals(View.GONE, live.findViewById<View>(R.id.liveController).visibility)
        // DOWN brings the controller back, still showing News One and its guide lines after the
        // category switch in the list.
        keyUp(live, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(View.VISIBLE, live.findViewById<View>(R.id.liveController).visibility)
        assertEquals("0001 - News One", text(live, R.id.lcTitle))
        assertTrue("News at the Hour" in text(live, R.id.lcCurrent))
        assertTrue("World Report" in text(live, R.id.lcNext))
        assertTrue(Launcher.waitFor { requests("/live/demo/1234/101.ts").size == 4 })
    }

    @Test
    fun vodPlayerPlaysTheMovieAndPlayPauseAndSeekFromTheControllerReachThePlayer() {
        val vod = start(VodPlayerActivity::class.java) { putExtra("type", VodPlayerActivity.TYPE_MOVIE); putExtra("stream", 201) }
        assertTrue(played("/movie/demo/1234/201.mp4 $ua"))
        assertTrue(Launcher.waitFor { player(vod)?.playerState == IPlayer.State.PLAYING })
        assertEquals("Big Journey", text(vod, R.id.vcTitle))
        // The time text ends with the movie's length once that is known.
        assertTrue(Launcher.waitFor { text(vod, R.id.vcTime).endsWith("01:30:00") })
        // CENTER toggles between pause and play; each state is awaited because it reaches the
        // player asynchronously.
        keyUp(vod, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(Launcher.waitFor { player(vod)!!.playerState == IPlayer.State.PAUSED })
        keyUp(vod, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(Launcher.waitFor { player(vod)!!.playerState == IPlayer.State.PLAYING })
        keyUp(vod, KeyEvent.KEYCODE_DPAD_RIGHT)
        keyUp(vod, KeyEvent.KEYCODE_DPAD_RIGHT)
        keyUp(vod, KeyEvent.KEYCODE_DPAD_RIGHT)
        // Three RIGHT presses move the position to at least 30000 ms, and the time text follows as
        // 00:00:3x.
        assertTrue(Launcher.waitFor { player(vod)!!.currentPosition >= 30000 })
        assertTrue(Launcher.waitFor { text(vod, R.id.vcTime).startsWith("00:00:3") })
    }

    @Test
    fun vodPlayerPlaysARecordingFromItsPath() {
        val file = File.createTempFile("recording", ".mp4").apply { writeText("recorded bytes") }
        // A recording plays from the path extra and shows the title extra as its name.
        val vod = start(VodPlayerActivity::class.java) {
            putExtra("type", VodPlayerActivity.TYPE_RECORDING); putExtra("path", file.path); putExtra("title", "My recording")
        }
        assertTrue(Launcher.waitFor { player(vod)?.playerState == IPlayer.State.PLAYING })
        assertEquals("My recording", text(vod, R.id.vcTitle))
    }

    @Test
    fun playerPausesResumesSeeksAndReleasesOnlyFromTheRightStates() {
        val player = IJKMediaPlayer()
        player.dataSource = GMedia().apply { uri = "${serverUrl}movie/demo/1234/202.mkv" }
        // A pause before play is ignored and leaves the player IDLE.
        player.pause()
        assertEquals(IPlayer.State.IDLE, player.playerState)
        // play() switches to BUFFERING at once and reaches PLAYING later.
        player.play()
        assertEquals(IPlayer.State.BUFFERING, player.playerState)
        assertTrue(Launcher.waitFor { player.playerState == IPlayer.State.PLAYING })
        assertEquals(6000000L, player.length)
        player.pause()
        val paused = player.currentPosition
        // While paused, the position must not move during a 200 ms pause in which the looper runs.
        Launcher.waitFor(200) { false }
        assertEquals(paused, player.currentPosition)
        // resume() returns to PLAYING synchronously.
        player.resume()
        assertEquals(IPlayer.State.PLAYING, player.playerState)
        player.seekTo(60000)
        assertTrue(Launcher.waitFor { player.playerState == IPlayer.State.PLAYING && player.currentPosition >= 60000 })
        player.release()
        assertEquals(IPlayer.State.RELEASED, player.playerState)
        // After release, the length reads 0.
        assertEquals(0L, player.length)
    }

    @Test
    fun anUnknownUrlEndsInTheErrorPathAndIsRetriedUntilReleased() {
        var errors = 0
        val player = IJKMediaPlayer()
        player.onErrorListener = object : IPlayer.OnErrorListener {
            override fun onError(what: Int, extra: Int) {
                errors++
            }
        }
        player.dataSource = GMedia().apply {
            uri = "${serverUrl}movie/demo/1234/999.mp4"
            // With retryOnError set, the player keeps asking for the URL after each error, staying
            // IDLE in between.
            retryOnError = true
            retryInterval = 100
        }
        player.play()
        // At least two errors show that a retry took place.
        assertTrue(Launcher.waitFor { errors >= 2 })
        assertEquals(IPlayer.State.IDLE, player.playerState)
        player.release()
        // Release stops the retries: the request count taken right after it must not change over
        // the next 500 ms.
        val asked = requests("999.mp4").size
        Launcher.waitFor(500) { false }
        assertEquals(asked, requests("999.mp4").size)
    }
}
