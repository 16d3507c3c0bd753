/*
 * Tests programme recording from the EPG guide and the exact job that performs it. A long press on
 * a programme asks for a recording; the app answers with a toast and stores the target path on the
 * Epg row in Realm. The JobManager request tagged RecordingJob.TAG is then run by starting the
 * platform alarm service, as the system would. The result is checked against the bytes of media.ts
 * and the request for the channel's live stream.
 */
package com.brabetor

import android.Manifest
import android.app.Activity
import android.view.KeyEvent
import android.view.View
import com.brabetor.core.common.Utils
import com.brabetor.core.common.now
import com.brabetor.core.data.Epg
import com.brabetor.core.data.Stream
import com.brabetor.recording.RecordingJob
import com.evernote.android.job.JobManager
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

    /**
     * Sends a down and an up for one short press, then idles so that the guide's reaction is
     * applied.
     */
    private fun key(guide: Activity, code: Int) {
        guide.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        guide.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
        Launcher.idle()
    }

    private fun longPress(guide: Activity) {
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        guide.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, down)
        guide.onKeyLongPress(KeyEvent.KEYCODE_DPAD_CENTER, down)
        // FLAG_CANCELED_LONG_PRESS on the up event marks it as ending a long press that was
        // already handled, so it is not taken as a short click as well.
        guide.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.changeFlags(
            KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER), KeyEvent.FLAG_CANCELED_LONG_PRESS))
        Launcher.idle()
    }

    /** Runs the one recording job that waits, as the host does when its exact alarm goes off. */
    private fun runTheScheduledJob() {
        // single() fails unless exactly one recording job is waiting.
        val request = JobManager.instance().getAllJobRequestsForTag(RecordingJob.TAG).single()
        assertTrue(request.isExact)
        val job = PlatformAlarmServiceExact.createIntent(RuntimeEnvironment.getApplication(), request.jobId, null)
        // create() followed by startCommand with flags 0 and start id 1 runs the job as the
        // alarm's delivery would.
        Robolectric.buildService(PlatformAlarmServiceExact::class.java, job).create().startCommand(0, 1)
    }

    @Test
    fun aFutureProgrammeSetFromTheGuideIsRecordedIntoTheFolderWhenItsJobRuns() {
        val app = RuntimeEnvironment.getApplication()
        // The storage permissions are granted up front, so setting a recording does not ask for
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val folder = Files.createTempDirectory("recordings").toFile()
        Utils.recordingPath = folder.path
        val home = home()
        runEpgService()
        home.findViewById<View>(R.id.btnEpg).performClick()
        val guide = Launcher.launch(Launcher.startedActivity()!!)

        // The programme focused first is refused.
        longPress(guide)
        assertEquals("This program can not be recorded", ShadowToast.getTextOfLatestToast())
        key(guide, KeyEvent.KEYCODE_DPAD_RIGHT)
        longPress(guide)
        assertEquals("This program is set to record", ShadowToast.getTextOfLatestToast())
        val path = Realm.getDefaultInstance().where(Epg::class.java).equalTo("title", "World Report").findFirst()!!.recordingPath!!
        // The stored path lies directly in the chosen folder.
        assertEquals(folder.path, File(path).parent)
        // DOWN and then RIGHT move to another channel's programme, which is refused while one
        // recording is already set for that time.
        key(guide, KeyEvent.KEYCODE_DPAD_DOWN)
        key(guide, KeyEvent.KEYCODE_DPAD_RIGHT)
        longPress(guide)
        assertEquals("You can not record more than 1 at the same time", ShadowToast.getTextOfLatestToast())

        runTheScheduledJob()
        val media = Files.readAllBytes(Paths.get("stubs/server/data/media.ts"))
        // Waits until the file holds more bytes than media.ts, then compares the start of the file
        // with them.
        assertTrue(Launcher.waitFor { File(path).length() > media.size })
        assertTrue(requests("/live/demo/1234/101.ts").isNotEmpty())
        assertEquals(media.toList(), File(path).readBytes().take(media.size))
    }

    @Test
    fun aJobThatRunsOnlyAfterItsProgrammeEndedLeavesTheFileAlone() {
        val file = File.createTempFile("recording", ".mp4").apply { writeText("an earlier recording") }
        // The stop time lies 100 after the start in now()'s units; the 500 ms wait lets the stop
        // time pass before the job runs.
        RecordingJob.schedule(Epg(id = "late", startTimestamp = now() + 100, stopTimestamp = now() + 200,
            channel = Stream(streamId = 101), recordingPath = file.path))
        Launcher.waitFor(500) { false }
        runTheScheduledJob()
        Launcher.waitFor(1000) { false }
        // The job leaves the existing file unchanged.
        assertEquals("an earlier recording", file.readText())
    }
}
