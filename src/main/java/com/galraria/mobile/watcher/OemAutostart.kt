package com.galraria.mobile.watcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * The vendor's own "start automatically" / protected-apps screen, where a
 * phone maker ships one beside Android's battery settings.
 */
object OemAutostart {
    private const val TAG = "GuardOemAutostart"

    /** Vendor families, each with its known autostart screens, most likely first. */
    enum class Vendor(vararg val screens: String) {
        XIAOMI("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"),
        HUAWEI(
            "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager/.optimize.process.ProtectActivity",
        ),
        OPPO(
            "com.coloros.safecenter/.permission.startup.StartupAppListActivity",
            "com.oppo.safe/.permission.startup.StartupAppListActivity",
        ),
        VIVO("com.vivo.permissionmanager/.activity.BgStartUpManagerActivity"),
        ONEPLUS("com.oneplus.security/.chainlaunch.view.ChainLaunchAppListActivity"),
        OTHER,
    }

    fun detect(): Vendor = when (Build.MANUFACTURER.orEmpty().lowercase()) {
        "xiaomi", "redmi", "poco" -> Vendor.XIAOMI
        "huawei", "honor" -> Vendor.HUAWEI
        "oppo", "realme" -> Vendor.OPPO
        "vivo", "iqoo" -> Vendor.VIVO
        "oneplus" -> Vendor.ONEPLUS
        else -> Vendor.OTHER
    }

    fun hasVendorAutostart(context: Context): Boolean = firstResolving(context) != null

    /** Starts the first screen that resolves; false when none does. */
    fun open(context: Context): Boolean {
        val intent = firstResolving(context) ?: return false
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        EventLog.info(TAG, "opened ${intent.component?.flattenToShortString()}")
        return true
    }

    private fun firstResolving(context: Context): Intent? =
        detect().screens
            .map { Intent().setComponent(ComponentName.unflattenFromString(it)) }
            .firstOrNull { context.packageManager.resolveActivity(it, 0) != null }
}
