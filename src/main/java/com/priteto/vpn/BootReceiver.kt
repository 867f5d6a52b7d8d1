package com.priteto.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Registered for BOOT_COMPLETED: brings the tunnel back up from the saved device and node. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Vpn.upFromSaved(context)
}
