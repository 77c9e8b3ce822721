/*
 * Creates the app's main notification channel on API 26 and later under CHANNEL_ID, which is the
 * same id NewMessageNotification builds with. The channel has low importance, red lights and no
 * vibration. The class name shadows the platform class, so the system service is written fully
 * qualified.
 */
package com.belmemex.todo

import android.app.NotificationChannel
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.support.annotation.RequiresApi

class NotificationManager(private val context: Context) {

  @RequiresApi(Build.VERSION_CODES.O)
  fun getMainNotificationId() = CHANNEL_ID

  @RequiresApi(Build.VERSION_CODES.O)
  fun createMainNotificationChannel() {
    val id = CHANNEL_ID
    val name = CHANNEL_NAME
    val description = CHANNEL_DESCRIPTION
    // Low importance shows the notification in the shade without a sound.
    val importance = android.app.NotificationManager.IMPORTANCE_LOW

    val channel = NotificationChannel(id, name, importance)
    channel.description = description
    channel.enableLights(true)
    channel.lightColor = Color.RED
    channel.enableVibration(false)

    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

    // Re-creating an existing channel id keeps the settings the user has changed, so repeated
    // calls do not reset them.
    notificationManager.createNotificationChannel(channel)
  }

  companion object {
    private var CHANNEL_NAME = "No touch Primary"
    private var CHANNEL_DESCRIPTION = "description"
  }
}
