package com.galraria.mobile

import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.galraria.mobile.watcher.EventLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsAndMainActivityOpensWithAppTheme() {
    assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
    assertTrue(EventLog.snapshot().contains("[GuardEventLog] installed"))
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val attrs = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowActionBar))
    assertEquals(false, attrs.getBoolean(0, true))
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
