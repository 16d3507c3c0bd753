package com.brabetor

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator
import com.brabetor.recording.RecordingJob

class MyJobCreator : JobCreator {
    override fun create(tag: String): Job? {
        // Only the "recording-job" tag produces a job; every other tag returns null.
        return if (tag == "recording-job") {
            RecordingJob()
        } else null

    }
}
