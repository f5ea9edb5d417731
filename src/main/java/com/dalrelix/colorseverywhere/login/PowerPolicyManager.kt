package com.dalrelix.colorseverywhere.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

object PowerPolicyManager {
    // Check if the app is exempt from battery optimizations and, if not, ask the user once.
    fun checkIfBatteryOptimizationIgnored(context: Context) {
        // The power-manager query and the settings action exist only from API 23, so older devices
        // skip this entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PreferenceStore.getInstance().getBoolean(PrefKeys.batteryPowerPolicyDialogShownKey)) {
                // Marked as shown before the check, so the request is made only once.
                PreferenceStore.getInstance().putBoolean2(PrefKeys.batteryPowerPolicyDialogShownKey, true)
                val intent = Intent()
                val packageName = context.packageName
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                // An app that is already exempt gets no prompt, but the flag stays set, so a later
                // loss of exemption is never asked about again.
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.data = Uri.parse("package:" + packageName)
                    context.startActivity(intent)
                }
            }
        }
    }

}
