/*
 * Schedules and runs recordings of live streams with the Evernote job library. schedule packs an
 * EPG event's stream id, program id, output path and stop time into job extras and sets the job to
 * run exactly at the program start. onRunJob reads those extras back, builds the stream URL from
 * the stored server and user info, and records until the stop time through StreamRecorder. The
 * keys written by schedule must match the keys read in onRunJob.
 */
package com.brabetor.recording

import android.os.Environment
import android.util.Log

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.brabetor.core.common.Utils
import com.brabetor.core.common.now
import com.brabetor.core.data.Epg

import java.util.concurrent.TimeUnit

class RecordingJob : Job() {

    override fun onRunJob(params: Params): Result {
        val streamId: Int = params.extras.getInt("stream", -1)
        val programId: String = params.extras.getString("program", "")
        val recordingPath: String = params.extras.getString("path", "")
        // The remaining time is measured when the job actually runs: with end 10_000_000 and now
        // 9_400_000, the duration is 600_000 ms, which becomes 600 seconds for the recorder.
        val duration: Long = params.extras.getLong("end", -1) - now()

        val userInfo = Utils.getUserInfo()
        val serverInfo = Utils.getServerInfo()

        // Missing extras fall back to -1 or empty defaults, so an absent key, or a job that starts
        // after the stop time, ends as FAILURE without recording.
        if (streamId <= -1
                || programId.isEmpty()
                || recordingPath.isEmpty()
                || duration <= 0) {
            return Result.FAILURE
        }

        val url= "http://${serverInfo.url}:${serverInfo.port}/live/" +
                "${userInfo.username}/" +
                "${userInfo.password}/" +
                "$streamId.ts"

        // The job returns SUCCESS whatever startRecording returns.
        StreamRecorder(context, url, recordingPath, TimeUnit.MILLISECONDS.toSeconds(duration)).startRecording()

        Log.d("RecordingJob", "Completed")
        return Result.SUCCESS
    }

    companion object {
        const val TAG: String = "recording-job"
        /**
         * Events without a channel or a recording path are skipped silently; setExact takes the
         * delay in milliseconds from now until the program start.
         */
        fun schedule(epgEvent: Epg) {
            with(epgEvent) {
                if (channel != null && recordingPath != null) {
                    PersistableBundleCompat().also {
                        it.putInt("stream", channel!!.streamId)
                        it.putString("program", this.id)
                        it.putString("path", recordingPath)
                        it.putLong("end", stopTimestamp)

                        JobRequest.Builder(TAG)
                                .setExact(epgEvent.startTimestamp - now())
                                .setExtras(it)
                                .build()
                                .schedule()
                    }
                }
            }
        }

        //Testing
        fun testSchedule(){
            PersistableBundleCompat().also {
                val streamId: Int = 4065
                val id: String = "test"
                val duration: Long = TimeUnit.SECONDS.toSeconds(30)
                val recordingPath: String = "${Environment.getExternalStorageDirectory().path}/LTRecordings/BBC|Test|10AM-12PM.mp4"
                it.putInt("stream", streamId)
                it.putString("program", id)
                it.putLong("duration", duration)
                it.putString("path", recordingPath)

                JobRequest.Builder(TAG)
                        .startNow()
                        .setExtras(it)
                        .build()
                        .schedule()
            }
        }

    }
}
