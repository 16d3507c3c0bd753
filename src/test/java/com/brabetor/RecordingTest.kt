package com.brabetor

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.view.KeyEvent
import android.view.View
import com.brabetor.core.common.Utils
import com.brabetor.core.data.Epg
import com.evernote.android.job.v14.PlatformAlarmServiceExact
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

class RecordingTest : AppTestBase() {

    private fun key(guide: Activity, code: Int) {
        guide.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        guide.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
        Launcher.idle()
    }

    private fun longPress(guide: Activity) {
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        guide.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, down)
        guide.onKeyLongPress(KeyEvent.KEYCODE_DPAD_CENTER, down)
        guide.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.changeFlags(
            KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER), KeyEvent.FLAG_CANCELED_LONG_PRESS))
        Launcher.idle()
    }

    @Test
    fun aFutureProgrammeSetFromTheGuideIsRecordedIntoTheFolderWhenItsJobRuns() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val folder = Files.createTempDirectory("recordings").toFile()
        Utils.recordingPath = folder.path
        val home = home()
        runEpgService()
        home.findViewById<View>(R.id.btnEpg).performClick()
        val guide = Launcher.launch(Launcher.startedActivity()!!)

        longPress(guide)
        assertEquals("This program can not be recorded", ShadowToast.getTextOfLatestToast())
        key(guide, KeyEvent.KEYCODE_DPAD_RIGHT)
        longPress(guide)
        assertEquals("This program is set to record", ShadowToast.getTextOfLatestToast())
        val path = Realm.getDefaultInstance().where(Epg::class.java).equalTo("title", "World Report").findFirst()!!.recordingPath!!
        assertEquals(folder.path, File(path).parent)
        key(guide, KeyEvent.KEYCODE_DPAD_DOWN)
        key(guide, KeyEvent.KEYCODE_DPAD_RIGHT)
        longPress(guide)
        assertEquals("You can not record more than 1 at the same time", ShadowToast.getTextOfLatestToast())

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        val job = shadowOf(alarms.single().operation).savedIntent
        Robolectric.buildService(PlatformAlarmServiceExact::class.java, job).create().startCommand(0, 1)
        val media = Files.readAllBytes(Paths.get("stubs/server/data/media.ts"))
        assertTrue(Launcher.waitFor { File(path).length() > media.size })
        assertTrue(requests("/live/demo/1234/101.ts").isNotEmpty())
        assertEquals(media.toList(), File(path).readBytes().take(media.size))
    }
}
