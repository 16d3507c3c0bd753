/*
 * Launches MainActivity as a launcher task once the device reports boot completed, but only while
 * the stored auto-start preference is on; any exception is printed and swallowed.
 */
package com.brabetor.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.brabetor.activity.MainActivity
import com.brabetor.utils.Prefs

/**
 * Broadcast receiver that starts application on boot event when auto start is enabled
 * */
class SystemsBroadcastReceiver: BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
        try {
            if (intent.action == Intent.ACTION_BOOT_COMPLETED && Prefs(context).autoStart){
                val main = Intent(context, MainActivity::class.java)
                main.addCategory(Intent.CATEGORY_LAUNCHER)
                // A receiver context has no activity task of its own, so the new-task flag is
                // required for startActivity to succeed here.
                main.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(main)
            }
        }catch (e: Exception){e.printStackTrace()}
    }
}
