package com.brabetor.recording

import android.content.Context
import android.util.Log

import java.io.File

import nl.bravobit.ffmpeg.FFcommandExecuteResponseHandler
import nl.bravobit.ffmpeg.FFmpeg
import nl.bravobit.ffmpeg.FFtask

/**
 * Records a stream URL to a file by running ffmpeg with a time limit, and serves as its own ffmpeg
 * callback handler. startRecording replaces any existing file and launches the task. onStart and
 * onFinish maintain the flag that isRecording reports, and stopRecording asks the running task to
 * quit.
 */
class StreamRecorder(val context: Context, val url: String, val recordingPath: String, val duration: Long): FFcommandExecuteResponseHandler {
    private val ffmpeg: FFmpeg by lazy { FFmpeg.getInstance(context) }
    private var recording = false
    private var fftask: FFtask? = null

    override fun onFinish() {
        recording = false
        Log.d("StreamRecorder", "onFinish Finished")
    }

    override fun onSuccess(message: String?) {
        Log.d("StreamRecorder", "onSuccess $message")
    }

    override fun onFailure(message: String?) {
        Log.d("StreamRecorder", "onFailure $message")
    }

    override fun onProgress(message: String?) {
        Log.d("StreamRecorder", "onProgress $message")
    }

    override fun onStart() {
        recording = true
        Log.d("StreamRecorder", "onStart Started")
    }

    fun startRecording(): Boolean {
        val file = File(recordingPath)
        if (file.exists()) {
            file.delete()
        }
        if (file.createNewFile()){
            if (!ffmpeg.isSupported) {
                return false
            }
            // -y lets ffmpeg overwrite the empty file just created, and -t stops the output after
            // duration seconds.
            val commands = arrayOf("-y", "-i", url, "-t", duration.toString(), recordingPath)
            fftask = ffmpeg.execute(commands, this)
            recording = true
        }

        // Also returns true when createNewFile fails and nothing is started.
        return true
    }

    fun isRecording() = recording

    fun stopRecording(){
        fftask?.sendQuitSignal()
    }

}
