/*
 * Handles the status broadcast that the package installer sends for a session committed by
 * GateInAppInstaller. When the user's confirmation is needed it opens the system screen, and
 * otherwise it shows a success toast or a failure toast with the installer's message, if one is
 * given.
 */
package com.elvoria.gate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

class GateInstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra is treated as STATUS_FAILURE.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // FLAG_ACTIVITY_NEW_TASK is required because the screen is started from a receiver's
            // context rather than an activity, and any failure to launch it is ignored.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); runCatching { context.startActivity(it) } }
            PackageInstaller.STATUS_SUCCESS -> Toast.makeText(context, "Gate обновлён", Toast.LENGTH_SHORT).show()
            else -> { val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty(); Toast.makeText(context, if (message.isBlank()) "Не удалось обновить Gate" else "Не удалось обновить Gate: $message", Toast.LENGTH_LONG).show() }
        }
    }
}
