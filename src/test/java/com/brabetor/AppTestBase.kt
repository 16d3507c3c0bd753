package com.brabetor

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.brabetor.core.epg.EpgService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.brabetor.core.common.Utils
import com.brabetor.core.data.Category
import com.brabetor.core.data.Epg
import com.brabetor.core.data.Series
import com.brabetor.core.data.Stream
import io.reactivex.plugins.RxJavaPlugins
import io.realm.Realm
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.support.v7.app.AlertDialog
import stubserver.StubServer
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList

/** Each test gets the stand-in login/panel server on 127.0.0.1 and an empty store. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: StubServer

    open fun dataDir(): Path = Paths.get("stubs/server/data")

    val serverUrl get() = "http://127.0.0.1:${server.port()}/"

    @Before
    fun startServer() {
        server = StubServer(dataDir())
        server.start(0)
        Realm.getDefaultInstance().executeTransaction { r ->
            listOf(Stream::class.java, Category::class.java, Series::class.java, Epg::class.java).forEach { r.delete(it) }
        }
    }

    @After
    fun stopServer() = server.stop()

    @After
    fun resetRxPlugins() = RxJavaPlugins.reset()

    /** The errors that reach RxJava's global handler from now on: on a device, each one ends the app. */
    fun rxErrors(): List<Throwable> = CopyOnWriteArrayList<Throwable>().also { errors -> RxJavaPlugins.setErrorHandler { errors += it } }

    /** Fills the login form as a user would and presses Login; returns the screen the app ends on. */
    fun logIn(code: String = "1234", user: String = "demo", url: String = serverUrl): Activity {
        val login = Launcher.start()
        login.findViewById<EditText>(R.id.etServer).setText(url)
        login.findViewById<EditText>(R.id.etUsername).setText(user)
        login.findViewById<EditText>(R.id.etPassword).setText(code)
        login.findViewById<android.view.View>(R.id.btnLogin).performClick()
        return Launcher.follow(Launcher.startedActivity()!!, 3000)
    }

    /** Logged in and synced: the home screen. */
    fun home(): Activity = logIn().also { Launcher.waitFor { Utils.getPlaylistUpdateTime() > 0 } }

    /** The texts of the dialog on top, if one shows. */
    fun dialogTexts(): List<String> = Launcher.texts(Launcher.dialog()?.window?.decorView)

    /** Presses a button (DialogInterface.BUTTON_*) of the alert dialog on top. */
    fun pressDialog(which: Int) {
        (Launcher.dialog() as AlertDialog).getButton(which).performClick()
        Launcher.idle()
    }

    /** Runs the EPG service the app started, as the host would, until it has stored the guide. */
    fun runEpgService() {
        val app = RuntimeEnvironment.getApplication()
        val intent = shadowOf(app).nextStartedService ?: Intent(app, EpgService::class.java)
        Robolectric.buildService(EpgService::class.java, intent).create().startCommand(0, 1)
        Launcher.waitFor(10000) { Utils.getEpgUpdateTime() > 0 }
    }

    fun requests(part: String) = server.requests().filter { part in it }
}
