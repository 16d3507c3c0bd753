package com.brabetor

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator
import com.brabetor.recording.RecordingJob

class MyJobCreator : JobCreator {
    override fun create(tag: String): Job? {
        // Only RecordingJob.TAG produces a job; every other tag returns null.
        return if (tag == RecordingJob.TAG) {
            RecordingJob()
        } else null

    }
}
