/*
 * Covers the paid extras of the task screen: attaching an image and a sub-task list, storing them
 * with the task, and showing them in the task's sheet from the list screen. Billing is replaced by
 * PaidBilling to unlock a feature, or left alone to get the pro offer. pickImage answers the
 * picker with a tiny PNG through a shadow content resolver, openSubTasks fills the list popup,
 * save stores the task and returns the newest row id, and openSheet reopens that row. A last test
 * checks the Convert Base64 round trip on its own.
 */
package com.belmemex.todo

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class TaskImageAndSubtaskTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun paidImageIsPickedKeptOrDeletedSavedAsBase64AndShownInTheSheet() {
        val activity = newTaskScreen(ctx)
        // Only P_ID_IMAGE is paid.
        activity.bp = PaidBilling(activity, P_ID_IMAGE)
        pickImage(activity)
        // Confirming the preview attaches the image, and the row label switches to the show_image
        // text.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_okay_image).performClick()
        assertEquals(ctx.getString(R.string.show_image), activity.findViewById<TextView>(R.id.tv_addimage_tv).text)
        // With an image attached, the same row opens a preview with a delete button; deleting
        // restores the add_image label.
        activity.findViewById<View>(R.id.tv_addimage_ll).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_delete_image).performClick()
        assertEquals(ctx.getString(R.string.add_image), activity.findViewById<TextView>(R.id.tv_addimage_tv).text)
        pickImage(activity)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_okay_image).performClick()
        // Picked again so the saved row carries an image.
        val id = save(activity, "Frame the photo")

        // The column holds Base64; decoding must give back the 3 x 2 size of the picked PNG.
        val stored = Convert.decodeBase64(storedColumn(ctx, id, DbInfo.COLUMN_IMAGE))
        assertEquals(listOf(3, 2), listOf(stored.width, stored.height))
        val sheet = openSheet(id)
        // The image shows only under the image tab of the sheet's bottom navigation.
        sheet.findViewById<BottomNavigationView>(R.id.bnv_content_navigation).selectedItemId = R.id.image
        val shown = sheet.findViewById<ImageView>(R.id.imageView2)
        assertEquals(View.VISIBLE, shown.visibility)
        assertEquals(3, (shown.drawable as BitmapDrawable).bitmap.width)
        // Tapping opens a viewer without the confirm button, and cancel must close it.
        shown.performClick()
        val viewer = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.tv_okay_image).visibility)
        viewer.findViewById<View>(R.id.iv_cancel).performClick()
        assertFalse(viewer.isShowing)
    }

    @Test
    fun paidSubTaskListIsEditedAppliedSavedAndListedInTheSheet() {
        val activity = newTaskScreen(ctx)
        // Only P_ID_SUBTASK is paid.
        activity.bp = PaidBilling(activity, P_ID_SUBTASK)
        val popup = openSubTasks(activity, "Milk", "Bread", "Eggs")
        val rows = popup.findViewById<LinearLayout>(R.id.ll_subtask)
        // Marks Bread done and removes Eggs, leaving two rows.
        rows.getChildAt(1).findViewById<View>(R.id.radioButton).performClick()
        rows.getChildAt(2).findViewById<View>(R.id.img_remove).performClick()
        popup.findViewById<View>(R.id.tv_apply).performClick()
        assertFalse(popup.isShowing)
        assertEquals(ctx.getString(R.string.show_list), activity.findViewById<TextView>(R.id.tv_subtask_tv).text)
        val id = save(activity, "Shopping")

        // Stored as a JSON array of Subtask and read back with Gson.
        val stored = Gson().fromJson(storedColumn(ctx, id, DbInfo.COLUMN_SUBTASK), Array<Subtask>::class.java)
        assertEquals(listOf("Milk" to false, "Bread" to true), stored.map { it.subtask to it.isDone })
        val listed = openSheet(id).findViewById<LinearLayout>(R.id.ll_sub_task)
        // The sheet must list the same two rows in order, with Bread's box checked.
        assertEquals(listOf("Milk" to false, "Bread" to true), (0 until listed.childCount).map {
            listed.getChildAt(it).findViewById<TextView>(R.id.tv_subtak).text.toString() to
                    listed.getChildAt(it).findViewById<CircleCheckBox>(R.id.cb_done_or_not).isChecked
        })
    }

    @Test
    fun unpaidImageAndSubTaskListAreRefusedWithTheOffer() {
        // With no PaidBilling set, both features must answer with the pro offer.
        val activity = newTaskScreen(ctx)
        pickImage(activity)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_okay_image).performClick()
        assertOffer()
        // Refused, so no image is kept.
        assertEquals(null, activity.imageUri)

        val popup = openSubTasks(activity, "Milk")
        popup.findViewById<View>(R.id.tv_apply).performClick()
        assertOffer()
        // The list is not kept, and the popup stays open after the offer.
        assertEquals("", activity.strSubList)
        assertTrue(popup.isShowing)
    }

    @Test
    fun convertKeepsAnImageThroughBase64() {
        // A 3 x 2 bitmap with one red pixel at (1, 1); the round trip must keep the size and that
        // exact colour.
        val image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        image.setPixel(1, 1, Color.RED)
        val back = Convert.decodeBase64(Convert.encodeTobase64(image))
        assertEquals(listOf(3, 2, Color.RED), listOf(back.width, back.height, back.getPixel(1, 1)))
    }

    private fun assertOffer() {
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        // The offer is the latest alert dialog, titled pro_future with a buy_now positive button.
        assertEquals(ctx.getString(R.string.pro_future), shadowOf(offer).title)
        assertEquals(ctx.getString(R.string.buy_now), offer.getButton(DialogInterface.BUTTON_POSITIVE).text)
    }

    /** Taps the image row and answers the picker with a 3 x 2 PNG from a content URI. */
    private fun pickImage(activity: InputActivity) {
        activity.findViewById<View>(R.id.tv_addimage_ll).performClick()
        val picker = shadowOf(activity).nextStartedActivity
        // The started intent wraps the real request in EXTRA_INTENT, as a chooser does, and the
        // inner action must be GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val png = ByteArrayOutputStream()
        // Encoded with the JVM's ImageIO; an all-black 3 x 2 RGB image is enough.
        ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png)
        val uri = Uri.parse("content://pictures/pick.png")
        // Registering the bytes under the URI lets the activity open it through its content
        // resolver.
        shadowOf(ctx.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        // Delivers RESULT_OK with the URI back to the activity as the picker's answer.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Opens the list popup and adds one row per text, typing it into the row's editor. */
    private fun openSubTasks(activity: InputActivity, vararg texts: String): Dialog {
        activity.findViewById<View>(R.id.tv_subtask_ll).performClick()
        val popup = ShadowDialog.getLatestDialog()
        for (text in texts) {
            // Each add leaves the new row's editor focused, which the cast below relies on.
            popup.findViewById<View>(R.id.add_sub_task).performClick()
            (popup.currentFocus as EditText).setText(text)
        }
        return popup
    }

    private fun save(activity: InputActivity, text: String): String {
        activity.findViewById<EditText>(R.id.et_task).setText(text)
        activity.findViewById<View>(R.id.btn_save).performClick()
        // Takes the newest row to be the one just saved.
        return DbHelper(ctx).getLastRecordIdDb()
    }

    /** The task's sheet, opened by the list for the selected task. */
    private fun openSheet(id: String): Dialog {
        // The selectionId extra makes the list open that task's sheet; the Work group matches the
        // one newTaskScreen uses.
        Robolectric.buildActivity(ListActivity::class.java, Intent(ctx, ListActivity::class.java).putExtra(Key.from, GROUP_WORK)
                .putExtra(Key.statusGroup, Status.firstRow).putExtra(Key.selectionId, id)).setup()
        // The sheet is posted, so the looper must run before the dialog exists.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()
    }
}
