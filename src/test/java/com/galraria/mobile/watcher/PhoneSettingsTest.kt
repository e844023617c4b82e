package com.galraria.mobile.watcher

import android.content.ComponentName
import android.os.PowerManager
import android.provider.Settings
import com.galraria.mobile.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PhoneSettingsTest : AppTestBase() {
  @Test
  fun theVendorFamilyComesFromTheManufacturer() {
    ShadowBuild.setManufacturer("Redmi")
    assertEquals("xiaomi", call { module.getOemVendor(it) }.value)
    ShadowBuild.setManufacturer("Fairphone")
    assertEquals("other", call { module.getOemVendor(it) }.value)
  }

  @Test
  fun theVendorAutostartScreenOpensOnlyWhereItResolves() {
    ShadowBuild.setManufacturer("HUAWEI")
    assertEquals(false, call { module.hasOemAutostart(it) }.value)
    assertEquals(false, call { module.openOemAutostart(it) }.value)
    assertNull(shadowOf(app).nextStartedActivity)

    val protectedApps = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(protectedApps)
    assertEquals(true, call { module.hasOemAutostart(it) }.value)
    assertEquals(true, call { module.openOemAutostart(it) }.value)
    assertEquals(protectedApps, shadowOf(app).nextStartedActivity.component)
  }

  @Test
  fun batteryOptimisationIsReadAndItsPromptOpensForThisPackage() {
    assertEquals(false, call { module.isIgnoringBatteryOptimizations(it) }.value)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, call { module.isIgnoringBatteryOptimizations(it) }.value)

    assertEquals(true, call { module.requestDisableBatteryOptimization(it) }.value)
    val prompt = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.action)
    assertEquals("package:${app.packageName}", prompt.dataString)
  }
}
