/*
 * Handles one broadcast in two steps: the intent's version code goes to GateUpdateChecker.snooze,
 * then the notification under the shared UPDATE_NOTIFICATION_ID is cancelled.
 */
package com.elvoria.gate

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The update notification's "Позже": snoozes that version and removes the notification.
 */
class GateUpdateLaterReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the "version_code" extra snoozes version 0.
        GateUpdateChecker.snooze(context, intent.getLongExtra("version_code", 0L))
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(UPDATE_NOTIFICATION_ID)
    }
}
