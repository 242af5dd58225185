/*
 * Handles the status broadcast that the install session sends through the PendingIntent built in
 * MainActivity. A pending-user-action status opens the system confirmation screen; any other
 * status goes to MainActivity.publishInstallResult.
 */
package com.dy.tiktokinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

class InstallResultReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing status extra is treated as STATUS_FAILURE.
    val status =
      intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    // The system needs the user to confirm; launch its confirmation screen.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      val confirmIntent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
          @Suppress("DEPRECATION")
          intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        }
      // NEW_TASK is needed because a receiver's context is not an activity.
      confirmIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      if (confirmIntent != null) {
        context.startActivity(confirmIntent)
      }
      // The final result arrives later as a separate broadcast.
      return
    }

    val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
    MainActivity.publishInstallResult(status, message)
  }
}
