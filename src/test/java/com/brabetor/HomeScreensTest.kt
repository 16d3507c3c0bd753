/*
 * Drives the home screen and the screens it opens through Robolectric, starting each test from the
 * HomeActivity that the base class's home() returns. The helpers look up views only inside the
 * fragment currently in R.id.content, so after each navigation the tests either pop the back stack
 * or reach activity-level views through home directly. Clicks and row openings idle the main
 * looper so that fragment transactions and posted work finish before any assertion, and lists are
 * waited on until their rows are laid out. Activities that the screens start are read from the
 * shadow application's queue of started intents and then launched explicitly through Launcher.
 */
package com.brabetor

import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.brabetor.activity.EpgActivity
import com.brabetor.activity.HomeActivity
import com.brabetor.activity.LivePlayerActivity
import com.brabetor.activity.LoginActivity
import com.brabetor.activity.VodPlayerActivity
import com.brabetor.core.api.Core
import com.brabetor.core.common.Utils
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.common.now
import com.brabetor.core.data.Category
import com.brabetor.core.data.Episode
import com.brabetor.core.epg.EpgService
import com.brabetor.dialog.AccountFragment
import com.brabetor.fragments.FragmentVod
import com.brabetor.fragments.HomeFragment
import com.brabetor.fragments.LiveFragment
import com.brabetor.fragments.SearchFragment
import com.brabetor.fragments.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class HomeScreensTest : AppTestBase() {
    private lateinit var home: HomeActivity

    @Before
    fun openHome() {
        home = home() as HomeActivity
    }

    /**
     * The fragment now in the content container; the !! fails the test at once if none is
     * attached.
     */
    private fun content(): Fragment = home.supportFragmentManager.findFragmentById(R.id.content)!!

    /**
     * Searches only the content fragment's view, so activity-level views such as the clock and
     * date are fetched with home.findViewById instead.
     */
    private fun <V : View> find(id: Int): V = content().view!!.findViewById(id)

    /**
     * Idling after the click lets the fragment transaction or posted callback it causes run before
     * the caller asserts.
     */
    private fun click(id: Int) {
        find<View>(id).performClick()
        Launcher.idle()
    }

    private fun text(id: Int) = find<TextView>(id).text.toString()

    /** The rows the list shows once laid out. */
    private fun rows(id: Int): List<View> {
        val list = find<RecyclerView>(id)
        // Waits for both an adapter item and an attached child, because items load in the
        // background and rows appear only after layout; if the wait times out, the returned list
        // is empty and callers that index into it fail.
        Launcher.waitFor { list.adapter!!.itemCount > 0 && list.childCount > 0 }
        // Only attached children are returned, so positions count the rows on screen, not adapter
        // positions.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun openRow(id: Int, position: Int = 0) {
        rows(id)[position].performClick()
        Launcher.idle()
    }

    @Test
    fun homeShowsClockDateSubscriptionAndMemoryAndEachButtonOpensItsScreen() {
        // nextStartedService pops the first service started, so this checks that opening Home
        // started EpgService before any other service.
        assertEquals(EpgService::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.component?.className)
        val time = home.findViewById<TextView>(R.id.txtTime)
        // The clock is filled in asynchronously; the default format is 12-hour with an AM/PM
        // suffix, e.g. "09:05 PM".
        assertTrue(Launcher.waitFor { time.text.matches(Regex("\\d\\d:\\d\\d [AP]M")) })
        assertEquals(now().formatToPattern("MMMM dd, yyyy"), home.findViewById<TextView>(R.id.txtDate).text)
        // The expected date comes from the same formatToPattern call on the same value that the
        // account dialog shows.
        assertEquals("YOUR SUBSCRIPTION ENDS ON ${(4102444800L * 1000).formatToPattern("dd/MM/yyyy")}", text(R.id.txtSubscription))
        // The memory line is computed in the background, so the test waits until its text contains
        // "MBs".
        assertTrue(Launcher.waitFor { "MBs" in text(R.id.txtComment) })
        for ((button, screen) in listOf(R.id.btnLiveTv to LiveFragment::class.java, R.id.btnMovies to FragmentVod::class.java,
                R.id.btnSeries to FragmentVod::class.java, R.id.btnSearch to SearchFragment::class.java,
                R.id.btnSettings to SettingsFragment::class.java)) {
            click(button)
            assertTrue(screen.isInstance(content()))
            // Popping back restores HomeFragment in the content container, where find() looks for
            // the next button.
            home.supportFragmentManager.popBackStackImmediate()
        }
        click(R.id.btnEpg)
        // Unlike the other buttons, EPG starts an activity instead of replacing the content
        // fragment.
        assertEquals(EpgActivity::class.java.name, Launcher.startedActivity()?.component?.className)
        click(R.id.btnAccount)
        // The account screen is a dialog fragment added beside the content, so it is searched for
        // among all fragments.
        assertTrue(home.supportFragmentManager.fragments.any { it is AccountFragment })
    }

    @Test
    fun aPlaylistSyncThatFailsStaysDueWithoutEndingTheApp() {
        val errors = rxErrors()
        // An update time of 0 makes the playlist sync due on the next Home launch.
        Utils.savePlaylistUpdateTime(0)
        // With the server stopped, that sync's requests fail.
        server.stop()
        Launcher.launch(home.intent)
        // Waits up to one second and ends early if an error is reported, so a failure shows up in
        // the assertion that follows.
        Launcher.waitFor(1000) { errors.isNotEmpty() }
        assertEquals(emptyList<Throwable>(), errors)
        // The failed sync must not store an update time, so the sync stays due.
        assertEquals(0L, Utils.getPlaylistUpdateTime())
    }

    @Test
    fun aMemoryUpdateThatRunsAfterHomeWasLeftIsDropped() {
        (content() as HomeFragment).updateInfo()
        find<View>(R.id.btnLiveTv).performClick()
        // executePendingTransactions swaps the fragment out right away, so the update's result
        // arrives only when the looper idles, after HomeFragment is gone.
        home.supportFragmentManager.executePendingTransactions()
        Launcher.idle()
        // The test passes when the late update neither crashes nor replaces the live screen.
        assertTrue(content() is LiveFragment)
    }

    @Test
    fun accountShowsTheUserAndLogoutSendsTheNextStartToLogin() {
        click(R.id.btnAccount)
        val account = home.supportFragmentManager.fragments.first { it is AccountFragment } as DialogFragment
        // The dialog's views live in their own window, so its texts are read from the dialog's
        // decor view rather than from the activity's.
        val texts = Launcher.texts(account.dialog!!.window!!.decorView)
        assertTrue("Username: demo" in texts)
        assertTrue(texts.any { (4102444800L * 1000).formatToPattern("dd/MM/yyyy") in it })
        account.view!!.findViewById<View>(R.id.btnLogout).performClick()
        assertTrue(home.isFinishing)
        // After logout, a fresh start from the launcher intent follows the started activities and
        // ends at LoginActivity.
        assertTrue(Launcher.start() is LoginActivity)
    }

    @Test
    fun moviesShowTheServerCategoriesTheSortReordersAndAPosterPlaysItsMovie() {
        click(R.id.btnMovies)
        val categories = find<Spinner>(R.id.spnCategories)
        // The spinner holds Category objects, in the order the server lists them.
        assertEquals(listOf("Adventure", "Drama"),
            (0 until categories.count).map { (categories.getItemAtPosition(it) as Category).categoryName })
        openRow(R.id.recyclerView)
        assertEquals("Big Journey", text(R.id.txtName))
        click(R.id.btnPlay)
        val play = Launcher.startedActivity()!!
        // Using -1 as the default makes a missing extra fail with a distinct value.
        assertEquals(VodPlayerActivity.TYPE_MOVIE, play.getIntExtra("type", -1))
        assertEquals(201, play.getIntExtra("stream", -1))
        Launcher.launch(play)
        // Launching the play intent makes the player request the file for stream 201.
        assertTrue(Launcher.waitFor { requests("/movie/demo/1234/201.mp4").isNotEmpty() })

        home.supportFragmentManager.popBackStackImmediate()
        // Sort option 2 reorders the posters so that the first one becomes "Space Run"; the
        // spinner notifies its listener through the looper, hence the idle.
        find<Spinner>(R.id.spnSort).setSelection(2)
        Launcher.idle()
        openRow(R.id.recyclerView)
        assertEquals("Space Run", text(R.id.txtName))
    }

    @Test
    fun seriesFavouriteFlipsAndStaysAndAnEpisodePlaysItsUrl() {
        click(R.id.btnSeries)
        openRow(R.id.recyclerView)
        assertEquals("Add to Favorite", text(R.id.btnAddToFavorites))
        click(R.id.btnAddToFavorites)
        assertEquals("Remove Favorite", text(R.id.btnAddToFavorites))
        // The flag is also set on the series in Core, so it lasts beyond the button text.
        assertTrue(Core.getSeries(301)!!.isFavorite)
        click(R.id.btnEpisodes)
        assertEquals(3, rows(R.id.recyclerView).size)
        // The third row is episode "503", and the player requests it with its .mkv extension.
        openRow(R.id.recyclerView, 2)
        val play = Launcher.startedActivity()!!
        assertEquals(VodPlayerActivity.TYPE_SERIES, play.getIntExtra("type", -1))
        assertEquals("503", (play.getSerializableExtra("episode") as Episode).id)
        Launcher.launch(play)
        assertTrue(Launcher.waitFor { requests("/series/demo/1234/503.mkv").isNotEmpty() })
    }

    /** Builds the screen anew from its class and arguments, as the host does after it ended the process. */
    private fun rebuild() = home.supportFragmentManager.beginTransaction()
        .replace(R.id.content, Fragment.instantiate(home, content().javaClass.name, content().arguments)).commitNow()

    @Test
    fun seriesScreensThatTheHostRebuildsKeepTheirSeries() {
        click(R.id.btnSeries)
        // The rebuilt series grid must restore itself from its arguments alone and keep its
        // "Series" title.
        rebuild()
        assertEquals("Series", home.findViewById<TextView>(R.id.txtTitle).text)
        openRow(R.id.recyclerView)
        rebuild()
        // The same holds for the details screen, whose title is the series name followed by " |
        // Info".
        assertEquals("Home Stories | Info", home.findViewById<TextView>(R.id.txtTitle).text)
        click(R.id.btnEpisodes)
        rebuild()
        // The rebuilt episode list must still show three rows.
        assertEquals(3, rows(R.id.recyclerView).size)
    }

    @Test
    fun searchFindsEachKindInAnyCaseTogglesFavouritesAndOpensALiveChannel() {
        click(R.id.btnSearch)
        // Setting the text starts the search; "SPORT" matches both "Sport Two" and "arena Sport",
        // so matching ignores case and finds the term anywhere in a name.
        find<EditText>(R.id.etSearch).setText("SPORT")
        assertEquals(listOf("Sport Two", "arena Sport"), rows(R.id.recyclerView).map { Launcher.texts(it).single() })
        // A long click on the second row toggles the favourite flag of its channel, stream 105,
        // which a click on the same row then opens.
        rows(R.id.recyclerView)[1].performLongClick()
        assertTrue(Core.getStream(105)!!.isFavorite)
        openRow(R.id.recyclerView, 1)
        val live = Launcher.startedActivity()!!
        assertEquals(LivePlayerActivity::class.java.name, live.component!!.className)
        assertEquals(105, live.getIntExtra("stream", -1))

        // Type index 2 switches the search to another kind of content, where "sEA" finds only
        // "deep Sea"; the idle lets the type change and the new text apply before the rows are
        // read.
        find<Spinner>(R.id.spnType).setSelection(2)
        find<EditText>(R.id.etSearch).setText("sEA")
        Launcher.idle()
        assertEquals(listOf("deep Sea"), rows(R.id.recyclerView).map { Launcher.texts(it).single() })
    }
}
