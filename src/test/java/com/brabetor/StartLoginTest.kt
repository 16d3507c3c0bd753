/*
 * Robolectric tests drive the app from its first start through the login form and the code login
 * to the home screen, against a local StubServer. Each test starts the app through Launcher, fills
 * views found by id and clicks. It then checks what Utils saved, what Core reads back, which
 * activity was started and the texts of shown dialogs. Failure cases stop the server, or restart
 * it on a copied data folder with a broken accounts file, and count the requests it logged.
 */
package com.brabetor

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brabetor.activity.HomeActivity
import com.brabetor.activity.LoginActivity
import com.brabetor.activity.MainActivity
import com.brabetor.core.api.Core
import com.brabetor.core.common.Utils
import com.evernote.android.job.JobManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.nio.file.Files

class StartLoginTest : AppTestBase() {

    @Test
    fun firstStartWarnsOfLowMemoryAndOpensTheLoginScreen() {
        val screen = Launcher.start()
        assertTrue(screen is LoginActivity)
        // Dialogs are matched by any text in their decor view, so the check does not depend on the
        // dialog's title or exact wording.
        assertTrue(ShadowDialog.getShownDialogs().any { d -> Launcher.texts(d.window?.decorView).any { "512M free memory" in it } })
        // JobManager.instance() throws unless the manager was created, so this proves the first
        // start set it up.
        assertNotNull(JobManager.instance())
    }

    @Test
    fun loginFormChecksEachFieldThenSavesAndHandsOverToMain() {
        val login = Launcher.start()
        val server = login.findViewById<EditText>(R.id.etServer)
        val user = login.findViewById<EditText>(R.id.etUsername)
        val password = login.findViewById<EditText>(R.id.etPassword)
        // Each click validates the fields from the server down and shows only the first failing
        // one, so the steps below fix one field per click.
        val press = { login.findViewById<View>(R.id.btnLogin).performClick() }

        press()
        assertEquals("Please enter server url", server.error)
        server.setText("not a url")
        press()
        assertEquals("Please enter a valid url", server.error)
        server.setText("http://127.0.0.1:8080")
        press()
        assertEquals("Please enter username", user.error)
        user.setText("demo")
        press()
        assertEquals("Please enter password", password.error)
        password.setText("1234")
        press()

        assertEquals("http://127.0.0.1:8080/", Utils.getServer())
        assertEquals("demo", Utils.getUserInfo().username)
        assertEquals("1234", Utils.getUserInfo().password)
        // Robolectric records a started activity without launching it, so the hand-over is checked
        // by the started intent's class name.
        assertEquals(MainActivity::class.java.name, Launcher.startedActivity()?.component?.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun validCodeOpensHomeWithTheAccountSavedAndThePlaylistSynced() {
        assertTrue(home() is HomeActivity)
        assertEquals("demo", Utils.getUserInfo().username)
        assertEquals("127.0.0.1", Utils.getServerInfo().url)
        assertEquals(server.port().toString(), Utils.getServerInfo().port)
        assertEquals(listOf("General", "Sport"), Core.getLiveCategories().blockingGet().map { it.categoryName })
        assertEquals(4, Core.searchMovies("").blockingGet().size)
        assertEquals(2, Core.searchSeries("").blockingGet().size)
    }

    @Test
    fun anAccountWithoutAnEndDateIsShownAsUnlimited() {
        val home = logIn("7777", "open") as HomeActivity
        val screen = home.supportFragmentManager.findFragmentById(R.id.content)!!.view!!
        assertEquals("YOUR SUBSCRIPTION IS UNLIMITED", screen.findViewById<TextView>(R.id.txtSubscription).text)
    }

    @Test
    fun savedLoginGoesStraightHomeAndDoesNotSyncAgainWithinADay() {
        home()
        // Counted after the first login's sync, so only requests from the second start can raise
        // it.
        val fetched = requests("get_live_streams").size
        assertTrue(Launcher.start() is HomeActivity)
        // A condition that is never true makes this wait the full 500 ms, which gives a background
        // sync time to be logged.
        Launcher.waitFor(500) { false }
        assertEquals(fetched, requests("get_live_streams").size)
    }

    @Test
    fun unknownExpiredAndDisabledAccountsShowTheirOwnMessagesAndLoginGoesBack() {
        var screen = Launcher.start()
        for ((code, message) in listOf(
            "9999" to "Login Failed. Please retry with a valid code",
            "5555" to "Your Account is Expired. Please contact us to renew",
            "6666" to "Your account is Disabled. Please contact us for more information"
        )) {
            screen.findViewById<EditText>(R.id.etServer).setText(serverUrl)
            screen.findViewById<EditText>(R.id.etUsername).setText("someone")
            screen.findViewById<EditText>(R.id.etPassword).setText(code)
            screen.findViewById<View>(R.id.btnLogin).performClick()
            // Robolectric does not launch the recorded MainActivity, so it is launched here before
            // its message can appear.
            Launcher.launch(Launcher.startedActivity()!!)
            assertTrue(Launcher.waitFor { message in dialogTexts() })
            pressDialog(DialogInterface.BUTTON_NEGATIVE)
            screen = Launcher.launch(Launcher.startedActivity()!!)
            assertTrue(screen is LoginActivity)
        }
    }

    @Test
    fun aLoginThatCannotReachTheServerSaysSoAndOffersTryAgain() {
        // Captured before stopping, so the login still targets the address the server had.
        val url = serverUrl
        server.stop()
        assertTrue(logIn(url = url) is MainActivity)
        assertTrue(Launcher.waitFor { "Connection Error. Please make sure you have an active internet connection" in dialogTexts() })
        assertTrue("Try Again" in dialogTexts())
    }

    @Test
    fun serverErrorIsReportedAndTryAgainAsksAgainThenExitCloses() {
        // Only a copy of the data folder gets the broken accounts.json. The stub parses that file
        // first on every request, Gson throws on "{ broken", and the answer is 500.
        val data = Files.createTempDirectory("data")
        Files.list(dataDir()).forEach { Files.copy(it, data.resolve(it.fileName)) }
        Files.writeString(data.resolve("accounts.json"), "{ broken")
        server.stop()
        server = stubserver.StubServer(data)
        server.start(0)

        val main = logIn()
        assertTrue(main is MainActivity)
        assertTrue(Launcher.waitFor { "Server error. Please try again later" in dialogTexts() })
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        // Try Again must send the login again, so the stub has logged two action=login requests.
        assertTrue(Launcher.waitFor { requests("action=login").size == 2 })
        assertTrue(Launcher.waitFor { "Server error. Please try again later" in dialogTexts() })
        pressDialog(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(main.isFinishing)
    }
}
