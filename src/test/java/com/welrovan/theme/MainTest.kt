/*
 * Drives the real Main under Robolectric against the catalogue that Host serves, and checks what
 * the user sees and what the app starts: the header, the theme grid, the alerts, the apply flow,
 * the store links, the overflow menu, the rate prompt, the endless pagers, the full-screen overlay
 * and the fading header bar. Each test calls start() first, which builds Main through Host.start()
 * and, unless told otherwise, waits for the grid to show the two other themes. Shared preferences
 * and Loader's companion fields are what the tests set up beforehand and read back afterwards.
 */
package com.welrovan.theme

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.welrovan.theme.ItemAdapter.Companion.EmptyHolder
import com.welrovan.theme.ItemAdapter.Companion.HeaderHolder
import com.welrovan.theme.cartoon.face.cute.Main

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
class MainTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    /**
     * Same server, but missing.json: Host answers 404 when no such file lies under
     * stubs/catalogue, so Loader.load ends in onError and the grid keeps its placeholder.
     */
    private val missing = Host.catalogue.replace("catalogue.json", "missing.json")
    private lateinit var main: Main
    private lateinit var grid: RecyclerView

    /**
     * PACKNAME is a companion var and keeps its value across tests in one process, so it is
     * cleared before each one; applyWithNoLauncherKnownShowsNetworkAlert relies on it being empty.
     */
    @Before
    fun noLauncherKnown() {
        Loader.PACKNAME = ""
    }

    /**
     * loaded = false is for starts whose load fails, where Host.loaded would time out waiting for
     * three grid items.
     */
    private fun start(address: String = Host.catalogue, loaded: Boolean = true) {
        main = Host.start(address)
        grid = main.requireViewById(R.id.recycler_view)
        if (loaded) Host.loaded(grid)
    }

    /**
     * Child 0 of the grid is the header holder, as the first test checks.
     */
    private fun header(): View = grid.getChildAt(0)

    private fun text(view: View, id: Int) = view.requireViewById<TextView>(id).text.toString()

    /**
     * Null until some dialog has been shown; otherwise it is the latest one, so title() reads the
     * most recent alert.
     */
    private fun alert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    private fun title() = shadowOf(alert()).title.toString()

    /**
     * Idling the main looper lets the work posted by the button run, such as a new load or a
     * started activity, before the caller asserts.
     */
    private fun clickYes() {
        alert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees only activities started
     * since the previous call.
     */
    private fun opened() = shadowOf(main).nextStartedActivity.dataString

    /** The page that the pager shows now. */
    private fun shown(pager: ViewPager): View = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }

    @Test
    fun startShowsHeaderThenPlaceholderWhileThereAreNoThemes() {
        start(missing, loaded = false)
        // Two children means the header and the placeholder, with no theme cells.
        Host.idle { grid.childCount == 2 }
        assertTrue(grid.getChildViewHolder(grid.getChildAt(0)) is HeaderHolder)
        assertTrue(grid.getChildViewHolder(grid.getChildAt(1)) is EmptyHolder)
    }

    @Test
    fun loadShowsTagsDownloadsThemesAndNamesTheLauncher() {
        start()
        val tags = header().requireViewById<ViewGroup>(R.id.flow_tag)
        // The tags and downloads come from the catalogue entry whose package is this app's, which
        // Loader keeps as thisApp rather than listing it.
        assertEquals(listOf("Cartoon", "Cute"), (0 until tags.childCount).map { (tags.getChildAt(it) as TextView).text.toString() })
        assertEquals("5000+", text(header(), R.id.tv_app_downloads))
        assertEquals(listOf("Neon Nights", "Ocean Breeze"), (1..2).map { text(grid.getChildAt(it), R.id.tv_title) })
        // Thumbnails are URLs resolved against the catalogue's address, so Picasso fetches them
        // from Host's server and delivers them asynchronously.
        Host.idle { grid.getChildAt(1).requireViewById<ImageView>(R.id.im_thumb).drawable != null }
        assertEquals("com.example.launcher", Loader.PACKNAME)
        // While the launcher named by the catalogue is not installed, the button reads
        // "Apply(Ad)".
        assertEquals("Apply(Ad)", text(header(), R.id.btn_apply))

        // Once the launcher's package is installed, Loader.isInstalled finds it, and rebinding the
        // header switches the label to "Apply".
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.launcher" })
        grid.adapter!!.notifyItemChanged(0)
        Host.idle { text(header(), R.id.btn_apply) == "Apply" }
    }

    @Test
    fun failedLoadOfflineShowsNetworkAlertWhoseTryAgainLoads() {
        // With no active network, Loader.isOnline gets null and returns false, so the failed load
        // is reported as having no internet.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        start(missing, loaded = false)
        Host.idle { alert() != null }
        assertEquals(main.getString(R.string.title_no_internet), title())

        // The address is repaired before Try again, so the reload that clickYes triggers succeeds.
        Loader.CATALOGUE = Host.catalogue
        clickYes()
        Host.loaded(grid)
    }

    @Test
    fun applyHandsTheThemeToTheLauncherAndCloses() {
        start()
        header().requireViewById<View>(R.id.btn_apply).performClick()
        // The intent names the theme (this app's package), the launcher's action and the launcher
        // as its target; afterwards the test expects the apply to be recorded within the last
        // minute and Main to close.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Loader.ACTION, intent.action)
        assertEquals(main.packageName, intent.getStringExtra("package"))
        assertEquals("com.example.launcher", intent.`package`)
        assertTrue(prefs.getBoolean("theme_applied", false))
        assertTrue(prefs.getLong("time_last", 0) > System.currentTimeMillis() - 60000)
        assertTrue(main.isFinishing)
    }

    @Test
    fun applyWithoutTheLauncherOffersItsStorePage() {
        start()
        // With checkActivities on, Robolectric refuses intents that no activity resolves, so the
        // launcher appears absent.
        shadowOf(app).checkActivities(true)
        header().requireViewById<View>(R.id.btn_apply).performClick()
        assertEquals(main.getString(R.string.title_no_launcher), title())
        assertFalse(prefs.getBoolean("theme_applied", false))
        assertFalse(main.isFinishing)

        shadowOf(app).checkActivities(false)
        clickYes()
        assertEquals("market://details?id=com.example.launcher", opened())
    }

    @Test
    fun applyWithNoLauncherKnownShowsNetworkAlert() {
        // No load has succeeded and PACKNAME is empty, so apply falls back to the network alert.
        start(missing, loaded = false)
        header().requireViewById<View>(R.id.btn_apply).performClick()
        assertEquals(main.getString(R.string.title_no_internet), title())
    }

    @Test
    fun themeCellOpensItsStorePageOrTheWebStorePage() {
        start()
        // The cell of child 1 belongs to the first other theme, com.example.theme.neon.
        grid.getChildAt(1).performClick()
        assertEquals("market://details?id=com.example.theme.neon", opened())

        val web = "https://play.google.com/store/apps/details?id=com.example.theme.neon"
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        shadowOf(app).checkActivities(true)
        grid.getChildAt(1).performClick()
        assertEquals(web, opened())
    }

    @Test
    fun overflowMenuOpensPolicySharesAndRates() {
        start(missing, loaded = false)
        main.requireViewById<View>(R.id.ib_overflow).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener directly with the chosen item, as a tap on it would.
        val pick = { id: Int -> shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(id)) }
        pick(R.id.policy)
        assertEquals("https://privacy-policy.example/", opened())
        pick(R.id.share)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text is R.string.share formatted with this app's package, carried inside the
        // chooser's EXTRA_INTENT.
        assertEquals(main.getString(R.string.share, main.packageName),
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        pick(R.id.rate)
        assertEquals("market://details?id=" + main.packageName, opened())
    }

    @Test
    fun rateAlertFollowsAnApplyAndCountsTheRating() {
        // time_last lies 301 s back, just over five minutes; with counter at 4, a Yes is expected
        // to raise it to 5 and clear theme_applied.
        prefs.edit().putBoolean("theme_applied", true).putLong("time_last", System.currentTimeMillis() - 301000).putInt("counter", 4).apply()
        start()
        assertEquals(main.getString(R.string.title_rate), title())
        clickYes()
        assertEquals("market://details?id=" + main.packageName, opened())
        assertEquals(5, prefs.getInt("counter", 0))
        assertFalse(prefs.getBoolean("theme_applied", true))
    }

    @Test
    fun noRateAlertOnceRatedFiveTimes() {
        // A counter of 5 suppresses the prompt even though time_last lies far in the past.
        prefs.edit().putBoolean("theme_applied", true).putLong("time_last", 0).putInt("counter", 5).apply()
        start()
        assertNull(alert())
    }

    @Test
    fun headerPagerPagesEndlesslyBothWays() {
        start()
        val pager = header().requireViewById<ViewPager>(R.id.pager)
        assertEquals(0, pager.currentItem)
        val swipe = { dx: Float -> pager.beginFakeDrag(); pager.fakeDragBy(dx); pager.endFakeDrag() }
        // Dragging right by 70% of a width from item 0 goes backwards, and the test expects
        // currentItem 2, the wrap past the first page.
        swipe(pager.width * 0.7f)
        assertEquals(2, pager.currentItem)
        // The settling scroll is driven by drawing, which Robolectric does not do.
        Host.idle { pager.computeScroll(); pager.scrollX % pager.width == 0 }
        swipe(-pager.width * 0.7f)
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun fullScreenOpensAtTheTappedScreenshotAndClosesOnTapOrBack() {
        start()
        val pager = header().requireViewById<ViewPager>(R.id.pager)
        val full = main.requireViewById<View>(R.id.full_screen)
        val pagerFull = main.requireViewById<ViewPager>(R.id.pager_full)
        // The header pager shows the screenshot at index 1; the tap should open the overlay at the
        // same index.
        pager.currentItem = 1
        Host.idle { shown(pager).isShown }
        shown(pager).performClick()
        assertEquals(View.VISIBLE, full.visibility)
        assertEquals(1, pagerFull.currentItem)

        // Tapping the overlay's page closes it, and the header pager is expected to follow it to
        // index 2.
        pagerFull.currentItem = 2
        Host.idle { shown(pagerFull).isShown }
        shown(pagerFull).performClick()
        assertEquals(View.GONE, full.visibility)
        assertEquals(2, pager.currentItem)

        shown(pager).performClick()
        // Back first closes an open overlay rather than the activity; only ib_back finishes Main.
        main.onBackPressed()
        assertEquals(View.GONE, full.visibility)
        assertFalse(main.isFinishing)
        main.requireViewById<View>(R.id.ib_back).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun scrollingFadesTheHeaderBarInOverTheFirst255Pixels() {
        start()
        val bar = main.requireViewById<View>(R.id.lin_header)
        val title = main.requireViewById<View>(R.id.tv_header_title)
        grid.scrollBy(0, 100)
        // After 100 px of scroll, the bar's alpha is 100 and the title's is 100/255, about 0.392;
        // at 400 px both stay capped at 255, and scrolling back to the top returns them to 0.
        assertEquals(100, Color.alpha((bar.background as ColorDrawable).color))
        assertEquals(100 / 255f, title.alpha, 0.001f)
        grid.scrollBy(0, 300)
        assertEquals(255, Color.alpha((bar.background as ColorDrawable).color))
        grid.scrollBy(0, -400)
        assertEquals(0, Color.alpha((bar.background as ColorDrawable).color))
        assertEquals(0f, title.alpha)
    }

    @Test
    fun adAreaHidesWhenNoAdIsReceived() {
        start(missing, loaded = false)
        // Cover reports onFailedToReceiveAd as soon as it is attached, so the ad area is expected
        // to be gone right after start.
        assertEquals(View.GONE, header().requireViewById<View>(R.id.ad_cover).visibility)
    }
}
