/*
 * Routes two kinds of broadcast to the alarm helpers. Boot completion reschedules every stored
 * alarm, and any other broadcast carrying an int extra named id fires that one alarm.
 */
package com.garvora.shell

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.shell.util.fireAlarm
import app.shell.util.rescheduleAlarms

/**
 * A scheduled notification's alarm (extra "id") shows it; after a reboot, when the system has
 * dropped every alarm, the stored ones are scheduled again.
 */
class NotifyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> rescheduleAlarms(context)
            else -> if (intent.hasExtra("id")) fireAlarm(context, intent.getIntExtra("id", 0))
        }
    }
}
