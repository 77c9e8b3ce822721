/*
 * Builds and posts one reminder notification that opens ListActivity with the task's selection
 * data, and can also remove it. The public notify decodes the logo and, on API 26 and later,
 * registers the channel first. It then builds a tap intent, the notification and a wearable
 * action, and hands the result to the private notify. Both posting and cancel use the hash of
 * NOTIFICATION_TAG as the id. So each new notification replaces the one already shown, and cancel
 * clears whichever is current.
 */
package com.belmemex.todo

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat

/**
 * Helper class for showing and canceling new message
 * notifications.
 *
 *
 * This class makes heavy use of the [NotificationCompat.Builder] helper
 * class to create notifications in a backward-compatible way.
 */
object NewMessageNotification {
    /**
     * The unique identifier for this type of notification.
     */
    private var NOTIFICATION_TAG: String = "NewMessage"
    fun notify(
        context: Context, message: String, selectionId: Int,
        title: String, group: String
    ) {

        // The logo is decoded again on every call and used as the large icon.
        val picture = BitmapFactory.decodeResource(context.resources, R.mipmap.logo)

        // Channels exist only from API 26, so the channel is registered before any builder refers
        // to CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = NotificationManager(context)
            notificationManager.createMainNotificationChannel()
        }

        // The extras pass the action, the originating group and the selection id to ListActivity
        // when the user taps.
        val selectIntent = Intent(context, ListActivity::class.java)
        selectIntent.putExtra(Key.myAction,Key.toInsert);
        selectIntent.putExtra(Key.from,group)
        selectIntent.putExtra(Key.selectionId,selectionId);


        // The request code is fixed at 2 and FLAG_UPDATE_CURRENT is set. A matching existing
        // PendingIntent is therefore reused with its extras replaced, so the tap delivers the most
        // recent selectionId.
        val selectPending = PendingIntent.getActivity(
            context,
            2,
            selectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The same pending intent, offered as a wearable action labelled with the app name.
        val openListAction: NotificationCompat.Action =
            NotificationCompat.Action.Builder(
                R.mipmap.logo,
                context.getString(R.string.app_name),
                selectPending
            ).build()

        // Auto-cancel dismisses the notification on tap. Priority and sound take effect below API
        // 26; from API 26 the channel's settings govern them.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)

            .setSmallIcon(R.mipmap.logo)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setLargeIcon(picture)

            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

            .setContentIntent(selectPending)
            .setAutoCancel(true)

        builder.extend(
            NotificationCompat.WearableExtender()
                .addAction(openListAction)
        )
        notify(context, builder.build())
    }

    /**
     * Posts with no tag and a fixed id, so this call overwrites any notification previously posted
     * here.
     */
    private fun notify(context: Context, notification: Notification) {
        val nm = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager?
        nm!!.notify(NOTIFICATION_TAG.hashCode(), notification)
    }

    /**
     * Removes the notification by the same id that notify posts with.
     */
    fun cancel(context: Context) {
        val nm = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager?
        nm!!.cancel(NOTIFICATION_TAG.hashCode())
    }


}
