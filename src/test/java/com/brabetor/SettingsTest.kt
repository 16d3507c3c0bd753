/*
 * Checks that each settings dialog stores a choice that the app then acts on. Every test starts in
 * Settings, opened from Home; open() clicks a settings row and returns the view of the newest
 * DialogFragment, save() presses its save button, and choose() combines the two for radio-button
 * dialogs. The effects are checked where the app uses them: the clock format, the live stream URL,
 * channel order, the guide, the daily refresh, the recording folder and starting on boot. back()
 * pops the fragment back stack to return to Home between checks.
 */
package com.brabetor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.brabetor.activity.HomeActivity
import com.brabetor.activity.LivePlayerActivity
import com.brabetor.activity.MainActivity
import com.brabetor.core.common.Utils
import com.brabetor.dialog.FilePickerFragment
import com.brabetor.dialog.ParentalFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

class SettingsTest : AppTestBase() {
    private lateinit var home: HomeActivity

    @Before
    fun openSettings() {
        home = home() as HomeActivity
        content().findViewById<View>(R.id.btnSettings).performClick()
        Launcher.idle()
    }

    /**
     * The view of the content fragment, which is Home again after back().
     */
    private fun content() = home.supportFragmentManager.findFragmentById(R.id.content)!!.view!!

    /** Opens the settings row's dialog; returns its view. */
    private fun open(row: Int): View {
        content().findViewById<View>(row).performClick()
        Launcher.idle()
        // The newest dialog is the last DialogFragment in the manager's list.
        return home.supportFragmentManager.fragments.last { it is DialogFragment }.view!!
    }

    private fun save(dialog: View) {
        dialog.findViewById<View>(R.id.btnSave).performClick()
        Launcher.idle()
    }

    private fun choose(row: Int, group: Int, button: Int) = open(row).let {
        it.findViewById<RadioGroup>(group).check(button)
        save(it)
    }

    private fun back() = home.supportFragmentManager.popBackStackImmediate()

    @Test
    fun eachDialogSavesWhatTheAppThenUses() {
        choose(R.id.btnTimeFormat, R.id.rgpTimeFormat, R.id.rb24Hr)
        val time = home.findViewById<TextView>(R.id.txtTime)
        // The regex must match the whole text, so "21:05" passes but any AM/PM suffix fails.
        assertTrue(Launcher.waitFor { time.text.matches(Regex("\\d\\d:\\d\\d")) })

        choose(R.id.btnStreamFormat, R.id.rgpStreamFormat, R.id.rbHls)
        // With HLS chosen, the live player requests stream 104 as .m3u8.
        Launcher.launch(Intent(home, LivePlayerActivity::class.java).putExtra("stream", 104))
        assertTrue(Launcher.waitFor { requests("/live/demo/1234/104.m3u8").isNotEmpty() })

        open(R.id.btnSorting).let {
            // Sort option 2 puts "weather now" first in the live channel list.
            it.findViewById<Spinner>(R.id.spnSort).setSelection(2)
            save(it)
        }
        // Leaving Settings brings Home's buttons back into the content view.
        back()
        content().findViewById<View>(R.id.btnLiveTv).performClick()
        Launcher.idle()
        val list = content().findViewById<RecyclerView>(R.id.recyclerChannels)
        Launcher.waitFor { list.childCount == 3 }
        assertEquals("weather now", list.getChildAt(0).findViewById<TextView>(R.id.title).text)
        back()
        // Settings is opened again for the remaining dialogs.
        content().findViewById<View>(R.id.btnSettings).performClick()
        Launcher.idle()

        open(R.id.btnTimeshift).let {
            it.findViewById<Spinner>(R.id.spnTimeshift).setSelection(13)
            save(it)
        }
        choose(R.id.btnEpgTimeLine, R.id.rgpEpgTimeline, R.id.rbShowAll)
        runEpgService()
        open(R.id.btnParental)
        // The parental row opens ParentalFragment; back() then returns to Home.
        assertTrue(home.supportFragmentManager.fragments.any { it is ParentalFragment })
        back()
        content().findViewById<View>(R.id.btnEpg).performClick()
        // The guide is launched straight from the intent that the EPG button started.
        val guide = Launcher.launch(Launcher.startedActivity()!!)
        // With "Show all" chosen, the guide opens on "Talk Hour", and DOWN moves to a row whose
        // title is empty.
        assertEquals("Talk Hour", guide.findViewById<TextView>(R.id.txtEpgTitle).text)
        guide.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals("", guide.findViewById<TextView>(R.id.txtEpgTitle).text)
    }

    @Test
    fun automationOffSkipsTheDailyRefresh() {
        open(R.id.btnAutomation).let {
            it.findViewById<CheckBox>(R.id.chkAutoSyncPlaylist).isChecked = false
            it.findViewById<CheckBox>(R.id.chkAutoSyncEpg).isChecked = false
            save(it)
        }
        // An update time of 1 leaves the refresh due, so only the unchecked boxes keep it from
        // running.
        Utils.savePlaylistUpdateTime(1)
        // Clearing earlier service starts means that any service seen afterwards came from this
        // launch.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices()
        // The count of live-stream fetches before Home is launched again, kept for comparison.
        val fetched = requests("get_live_streams").size
        Launcher.launch(Intent(home, HomeActivity::class.java))
        // A one-second pause gives a refresh time to start.
        Launcher.waitFor(1000) { false }
        assertEquals(fetched, requests("get_live_streams").size)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }

    /** Answers the app's storage permission request as the system's dialog would. */
    private fun answerPermissionRequest(vararg results: Int) {
        // The permission request intent carries the requested names under this key, and the result
        // carries the same key along with a results array.
        val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        val ask = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            ask.getStringArrayExtra(names)!!.toList())
        // The results are matched to the names by position, so the first value answers the read
        // permission and the second the write permission.
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra(names, ask.getStringArrayExtra(names))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        Launcher.idle()
    }

    @Test
    fun recordingFolderAsksForStorageThenPicksAFolderOrTellsWhyNot() {
        val root = Files.createTempDirectory("recordings").toFile()
        File(root, "news").mkdirs()
        File(root, "sport/late").mkdirs()
        Utils.recordingPath = root.path

        content().findViewById<View>(R.id.btnRecordingFolder).performClick()
        // Denying read while granting write is enough for the feature to be refused with a toast.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        assertEquals("You can not use recording feature without these permissions", ShadowToast.getTextOfLatestToast())

        content().findViewById<View>(R.id.btnRecordingFolder).performClick()
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        val picker = home.supportFragmentManager.fragments.last { it is FilePickerFragment }.view!!
        val folders = picker.findViewById<RecyclerView>(R.id.recyclerFiles)
        // The picker lists the two folders under root; their order isn't fixed, so the names are
        // compared as a set.
        Launcher.waitFor { folders.childCount == 2 }
        val names = (0 until 2).map { Launcher.texts(folders.getChildAt(it)).single() }
        assertEquals(setOf("news", "sport"), names.toSet())
        // Selecting "sport" and opening it lists its one subfolder, "late".
        folders.getChildAt(names.indexOf("sport")).performClick()
        picker.findViewById<View>(R.id.btnOpen).performClick()
        Launcher.waitFor { folders.childCount == 1 }
        assertEquals("late", Launcher.texts(folders.getChildAt(0)).single())
        // Select takes the folder being shown, not its "late" subfolder.
        picker.findViewById<View>(R.id.btnSelect).performClick()
        assertEquals(File(root, "sport").path, Utils.recordingPath)
    }

    @Test
    fun bootStartsTheAppOnlyWithAutoStartOn() {
        val app = RuntimeEnvironment.getApplication()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // With the default setting, a boot broadcast starts MainActivity.
        app.sendBroadcast(boot)
        Launcher.idle()
        // startedActivity pops the intent, so the later null check sees only what was started
        // after the second broadcast.
        assertEquals(MainActivity::class.java.name, Launcher.startedActivity()?.component?.className)
        choose(R.id.btnAutoStart, R.id.rgpAutoStart, R.id.rbOff)
        app.sendBroadcast(boot)
        Launcher.idle()
        assertNull(Launcher.startedActivity())
        // The Off choice is stored in Prefs as autoStart.
        assertFalse(com.brabetor.utils.Prefs(app).autoStart)
    }
}
