// Stands in for FFmpeg for Android: runs only `-y -i INPUT -t SECONDS OUTPUT`, copying the input's bytes into OUTPUT.
package nl.bravobit.ffmpeg

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

interface FFcommandExecuteResponseHandler {
    fun onStart()
    fun onProgress(message: String?)
    fun onSuccess(message: String?)
    fun onFailure(message: String?)
    fun onFinish()
}

class FFmpeg private constructor() {
    /**
     * Always true, where the library checks whether its binary can run on the device.
     */
    val isSupported: Boolean = true

    fun execute(cmd: Array<String>, handler: FFcommandExecuteResponseHandler): FFtask {
        val task = FFtask()
        val seconds = cmd.getOrNull(4)?.toDoubleOrNull()
        if (cmd.size != 6 || cmd[0] != "-y" || cmd[1] != "-i" || cmd[3] != "-t" || seconds == null) {
            handler.onFailure("unsupported command")
            handler.onFinish()
            return task
        }
        handler.onStart()
        thread(name = "ffmpeg") {
            val size = try {
                task.copy(cmd[2], seconds, File(cmd[5]), handler)
            } catch (e: Exception) {
                handler.onFailure(e.toString())
                null
            }
            size?.let { handler.onSuccess("size=${it / 1024}kB") }
            handler.onFinish()
        }
        return task
    }

    companion object {
        private val instance = FFmpeg()

        fun getInstance(context: Context) = instance
    }
}

class FFtask internal constructor() {
    @Volatile
    private var quit = false

    fun sendQuitSignal() {
        quit = true
    }

    /** Copies until the time is up, the input ends or quit is signalled; returns the bytes written. */
    internal fun copy(input: String, seconds: Double, output: File, handler: FFcommandExecuteResponseHandler): Long {
        val start = System.nanoTime()
        // The limit counts wall-clock time spent copying, not media duration as ffmpeg's -t does,
        // so a fast source copies more than that much media.
        val end = start + (seconds * 1e9).toLong()
        var total = 0L
        var reported = start
        open(input).use { from ->
            FileOutputStream(output).use { to ->
                val buffer = ByteArray(64 * 1024)
                while (!quit && System.nanoTime() < end) {
                    val n = from.read(buffer)
                    if (n < 0) break
                    to.write(buffer, 0, n)
                    total += n
                    if (System.nanoTime() - reported >= 1_000_000_000L) {
                        reported = System.nanoTime()
                        handler.onProgress("size=${total / 1024}kB time=${(reported - start) / 1_000_000_000L}s")
                    }
                }
            }
        }
        return total
    }

    private fun open(input: String): InputStream =
        if (input.startsWith("http://") || input.startsWith("https://")) {
            (URL(input).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 15_000
            }.inputStream
        } else {
            FileInputStream(input)
        }
}
