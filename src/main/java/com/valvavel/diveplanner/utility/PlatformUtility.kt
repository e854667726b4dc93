/*
 * Checks whether the Play Store package is installed, using the package manager of the activity
 * that ActivityHandler holds.
 */
package com.valvavel.diveplanner.utility

import android.content.pm.PackageInfo
import android.content.pm.PackageManager

object PlatformUtility {
    fun isGooglePlayInstalled(): Boolean {
        val pm: PackageManager = ActivityHandler.requireActivity().packageManager
        val label : String?
        return try {
            val packageName = "com.android.vending"
            val packageInfo: PackageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            // It counts as installed only when its label is neither null nor Market.
            label = packageInfo.applicationInfo.loadLabel(pm) as String?
            label != null && label != "Market"
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

}
