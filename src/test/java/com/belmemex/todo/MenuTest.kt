/*
 * Checks the options menu shared by the app's screens: share, rate, help and settings. Rating and
 * help are each tested on both of their paths. Rating is resolved through the package manager and
 * tried with the market URI and with the browser page. Help depends on the shadow network state
 * and otherwise shows a toast. The helpers set up which intents resolve and whether a network is
 * active, before the menu items are clicked.
 */
package com.belmemex.todo

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = "play.google.com/store/apps/details?id=com.belmemex.todo"

    /**
     * A null network info means no active connection.
     */
    private fun network(on: Boolean) = shadowOf(ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .setActiveNetworkInfo(if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, true) else null)

    /** Only [uri] finds a viewer; an intent no activity answers now throws. */
    private fun answers(uri: String) {
        // Once checkActivities is on, only intents given a ResolveInfo here can be started.
        shadowOf(ctx).checkActivities(true)
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" } })
    }

    @Test
    fun menuSharesRatesOpensHelpAndSettings() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clicks a menu item and returns the intent it started, or null.
        val started = { id: Int -> shadowOf(a).clickMenuItem(id); shadowOf(a).nextStartedActivity }

        // Share goes through a chooser, so the send intent is read from its EXTRA_INTENT.
        val share = started(R.id.share_app).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(a.getString(R.string.share_text) + "\nhttps://" + store, share.getStringExtra(Intent.EXTRA_TEXT))
        answers("market://details?id=com.belmemex.todo")
        assertEquals("market://details?id=com.belmemex.todo", started(R.id.rate_us).dataString)
        network(true)
        val help = started(R.id.help)
        assertEquals(HelpActivity::class.java.name, help.component!!.className)
        val page = Robolectric.buildActivity(HelpActivity::class.java, help).setup().get()
        // The help screen loads help_url into its WebView.
        assertEquals(a.getString(R.string.help_url), shadowOf(page.findViewById<WebView>(R.id.wv_help)).lastLoadedUrl)
        assertEquals(SettingsActivity::class.java.name, started(R.id.action_settings).component!!.className)
    }

    @Test
    fun rateFallsBackToBrowserAndHelpNeedsNetwork() {
        // The menu is driven on ListTillYesterdayActivity here, so the same items are checked on a
        // second screen.
        val a = Robolectric.buildActivity(ListTillYesterdayActivity::class.java,
                Intent(ctx, ListTillYesterdayActivity::class.java).putExtra(Key.from, GROUP_WORK)).setup().get()
        // Only the http store page resolves, so rating must fall back from the market URI to the
        // browser.
        answers("http://$store")
        a.onOptionsItemSelected(RoboMenuItem(R.id.rate_us))
        assertEquals("http://$store", shadowOf(a).nextStartedActivity.dataString)
        network(false)
        a.onOptionsItemSelected(RoboMenuItem(R.id.help))
        // Without a network, help starts nothing and shows a toast instead.
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(a.getString(R.string.network_is_not_available), ShadowToast.getTextOfLatestToast())
    }
}
