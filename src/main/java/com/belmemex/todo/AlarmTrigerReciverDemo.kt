/*
 * Test receiver that ignores the incoming intent. It toasts the current time, formatted through
 * formatMillisToTime, and also logs that time.
 */
package com.belmemex.todo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import org.jetbrains.anko.toast
import java.util.Calendar

class AlarmTrigerReciverDemo:BroadcastReceiver(){
    override fun onReceive(context: Context, comingIntent: Intent) {

        val current = Calendar.getInstance()
        context.toast("Alarm triggered ${formatMillisToTime(current.timeInMillis.toString(),context)}")
        Log.d("vw","actual timeFromDb "+current.time)
    }



}
