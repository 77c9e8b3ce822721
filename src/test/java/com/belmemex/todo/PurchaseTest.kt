/*
 * Drives the purchase paths under Robolectric by swapping the activity's public bp billing object
 * for test doubles. PaidBilling answers paid for chosen products, and Checkout records each
 * purchase request. The first test opens the features popup, whose listings arrive on a background
 * thread, so it waits with awaitDialogWith before reading any view. It then checks purchased and
 * unpaid buttons, the remove_add menu item and the no-network branch in that order, each step
 * building on the billing object set before it. The second test checks that ads appear on three
 * screens and that paying PRODUCT_ID hides them on two of them.
 */
package com.belmemex.todo

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Unpaid billing that notes each purchase attempt. */
private class Checkout(ctx: Context) : BillingProcessor(ctx, null, null) {
    /**
     * Product ids in the order purchase was called; the first test compares this list exactly, so
     * an extra or reordered call fails it.
     */
    val asked = ArrayList<String>()
    /**
     * Records the id and always reports false, so no purchase flow starts; a null id throws at the
     * !! before anything is recorded.
     */
    override fun purchase(activity: Activity?, productId: String?): Boolean = asked.add(productId!!) && false
}

/** Idles the main looper until the listings, loaded on a background thread, show their popup. */
private fun awaitDialogWith(id: Int): Dialog {
    // Five-second deadline; each pass runs due main-looper work, checks the newest dialog, then
    // sleeps 10 ms so the background loader can post more.
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        // Checking for the view skips an older or unrelated dialog that happens to be the latest
        // one.
        if (dialog != null && dialog.isShowing && dialog.findViewById<View>(id) != null) return dialog
        Thread.sleep(10)
    }
    throw AssertionError("no dialog with the view")
}

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun newFeaturesListsThePurchasesAndBuyButtonsBuyOrSayAlreadyPurchased() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Image upload and PRODUCT_ID read as paid and the to-do list product as unpaid, which
        // fixes the expected purchased and buy labels below.
        activity.bp = PaidBilling(activity, P_ID_IMAGE, PRODUCT_ID)
        shadowOf(activity).clickMenuItem(R.id.new_features)
        var popup = awaitDialogWith(R.id.buy_image_upload)
        assertTrue(popup.findViewById<TextView>(R.id.tv_image_producat).text.startsWith(ctx.getString(R.string.enable_image_upload)))
        assertTrue(popup.findViewById<TextView>(R.id.tv_list_producat).text.startsWith(ctx.getString(R.string.enable_to_do_list)))
        assertTrue(popup.findViewById<TextView>(R.id.tv_drive_producat).text.startsWith(ctx.getString(R.string.enable_google_drive_backup)))
        assertEquals(ctx.getString(R.string.purchased), popup.findViewById<TextView>(R.id.buy_image_upload).text)
        assertEquals(ctx.getString(R.string.buy), popup.findViewById<TextView>(R.id.buy_to_do_list).text)
        // Tapping the button of a paid product only toasts and dismisses the popup.
        popup.findViewById<View>(R.id.buy_image_upload).performClick()
        assertEquals(ctx.getString(R.string.alredy_purchased), ShadowToast.getTextOfLatestToast())
        assertFalse(popup.isShowing)
        // Cleared so the next toast check cannot pass on the earlier toast.
        ShadowToast.reset()
        // PRODUCT_ID is paid, so the remove_add item answers with the same toast instead of
        // buying.
        shadowOf(activity).clickMenuItem(R.id.remove_add)
        assertEquals(ctx.getString(R.string.alredy_purchased), ShadowToast.getTextOfLatestToast())

        val checkout = Checkout(activity)
        // From here nothing is paid, so both buy paths reach purchase: the list button with
        // P_ID_SUBTASK, then remove_add with PRODUCT_ID.
        activity.bp = checkout
        shadowOf(activity).clickMenuItem(R.id.new_features)
        popup = awaitDialogWith(R.id.buy_to_do_list)
        popup.findViewById<View>(R.id.buy_to_do_list).performClick()
        shadowOf(activity).clickMenuItem(R.id.remove_add)
        assertEquals(listOf(P_ID_SUBTASK, PRODUCT_ID), checkout.asked)

        // A null active network makes the shadow report no connection; the popup is then refused
        // with noNetWrkMessage, and remove_add must not call purchase, so the count stays at 2.
        shadowOf(ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        shadowOf(activity).clickMenuItem(R.id.new_features)
        assertEquals(noNetWrkMessage, ShadowToast.getTextOfLatestToast())
        shadowOf(activity).clickMenuItem(R.id.remove_add)
        assertEquals(2, checkout.asked.size)
    }

    @Test
    fun adsShowOnListTaskAndReminderScreensUnlessAdsAreBought() {
        // A stored task so the list and reminder screens have a row to open.
        val id = insertTask(ctx, "Water the plants", todayAt(12), GROUP_WORK)
        val list = Robolectric.buildActivity(ListActivity::class.java, Intent(ctx, ListActivity::class.java)
                .putExtra(Key.from, GROUP_WORK).putExtra(Key.statusGroup, Status.firstRow).putExtra(Key.selectionId, "0")).setup().get()
        val task = newTaskScreen(ctx)
        val reminder = Robolectric.buildActivity(TransparentActivity::class.java, Intent(ctx, TransparentActivity::class.java)
                .putExtra(Key.id, id.toInt()).putExtra(Key.reminderGroup, GROUP_WORK)).setup().get()
        // Before any purchase every screen must show a loaded ad.
        for (screen in listOf(list, task, reminder)) {
            val ad = screen.findViewById<AdView>(R.id.adView)
            assertEquals(View.VISIBLE, ad.visibility)
            assertTrue(ad.isLoaded)
        }
        // Paying PRODUCT_ID and reloading hides the ad, as GONE on the list but INVISIBLE on the
        // task screen; the reminder screen is not rechecked.
        list.bp = PaidBilling(list, PRODUCT_ID)
        list.loadAdd()
        task.bp = PaidBilling(task, PRODUCT_ID)
        task.loadAdd()
        assertEquals(View.GONE, list.findViewById<View>(R.id.adView).visibility)
        assertEquals(View.INVISIBLE, task.findViewById<View>(R.id.adView).visibility)
    }
}
