// Stand-in for React Native's default new-architecture entry point and activity delegate.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
  val fabricEnabled: Boolean = true
}

/**
 * Ignores fabricEnabled, unlike React Native, where it selects the Fabric renderer.
 */
open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  @Suppress("UNUSED_PARAMETER") fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
