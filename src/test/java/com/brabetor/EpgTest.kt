package com.brabetor

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.brabetor.activity.LivePlayerActivity
import com.brabetor.core.api.Core
import com.brabetor.core.common.Utils
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.common.now
import com.brabetor.core.common.updateMe
import com.brabetor.core.data.Epg
import com.brabetor.utils.Prefs
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

class EpgTest : AppTestBase() {
    private val hour = TimeUnit.HOURS.toMillis(1)
    private val hourStart get() = now() - now() % hour

    private fun programme(title: String) =
        Realm.getDefaultInstance().where(Epg::class.java).equalTo("title", title).findFirst()!!

    /** Logged in, the guide stored by the EPG service, the guide opened from Home. */
    fun guide(): Activity {
        val home = home()
        runEpgService()
        home.findViewById<View>(R.id.btnEpg).performClick()
        return Launcher.launch(Launcher.startedActivity()!!)
    }

    private fun press(guide: Activity, code: Int) {
        guide.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        guide.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
        Launcher.idle()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun guideListsChannelsWithEpgShowsTheSelectionPreviewsOnFirstClickAndOpensThePlayerOnTheSecond() {
        val guide = guide()
        assertEquals("News at the Hour", text(guide, R.id.txtEpgTitle))
        assertEquals("The latest news.", text(guide, R.id.txtDescription))
        assertEquals("${hourStart.formatToPattern("hh:mm a")} - ${(hourStart + hour).formatToPattern("hh:mm a")}",
            text(guide, R.id.txtEpgTime))
        press(guide, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Live Football", text(guide, R.id.txtEpgTitle))
        press(guide, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Talk Hour", text(guide, R.id.txtEpgTitle))
        press(guide, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(guide, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("World Report", text(guide, R.id.txtEpgTitle))

        press(guide, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(Launcher.waitFor { requests("/live/demo/1234/101.ts").isNotEmpty() })
        assertTrue(Launcher.startedActivity() == null)
        press(guide, KeyEvent.KEYCODE_DPAD_CENTER)
        val live = Launcher.launch(Launcher.startedActivity()!!)
        assertTrue(live is LivePlayerActivity)
        assertTrue("News at the Hour" in text(live, R.id.lcCurrent))
        assertTrue("World Report" in text(live, R.id.lcNext))
    }

    @Test
    fun theSavedTimeshiftMovesTheStoredProgrammes() {
        Prefs(RuntimeEnvironment.getApplication()).epgTimeshift = "-2"
        home()
        runEpgService()
        assertEquals(hourStart - 2 * hour, programme("News at the Hour").startTimestamp)
        assertEquals(hourStart - hour, programme("News at the Hour").stopTimestamp)
    }

    @Test
    fun aRecordingSurvivesTheGuideUpdateAndOverlapsOnlyWhenSpansShareTime() {
        home()
        runEpgService()
        programme("World Report").updateMe { _, e -> e.recordingPath = "/tmp/world.mp4" }
        Utils.saveEpgUpdateTime(0)
        runEpgService()
        assertEquals("/tmp/world.mp4", programme("World Report").recordingPath)
        val start = hourStart + hour
        val stop = hourStart + 3 * hour
        assertEquals(1L, Core.countRecordingsAtSameTime(start, stop))
        assertEquals(1L, Core.countRecordingsAtSameTime(stop - 1, stop + hour))
        assertEquals(0L, Core.countRecordingsAtSameTime(stop, stop + hour))
        assertEquals(0L, Core.countRecordingsAtSameTime(start - hour, start))
    }

    @Test
    fun currentAndUpcomingAtTheEdgesOfAProgramme() {
        home()
        runEpgService()
        val current = Core.findCurrent("News One", "news.one")!!
        assertEquals("News at the Hour", current.title)
        assertTrue(current.startTimestamp <= now() && now() < current.stopTimestamp)
        assertEquals("World Report", Core.findUpcoming("News One", "news.one")!!.title)
        assertEquals(current.stopTimestamp, Core.findUpcoming("News One", "news.one")!!.startTimestamp)
        assertEquals(null, Core.findCurrent("Kids Zone", "kids.zone"))
    }
}
