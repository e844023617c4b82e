package com.galraria.mobile

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.galraria.mobile.watcher.EventLog
import com.galraria.mobile.watcher.GuardWatcherPackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * The host and its package list are built lazily on first access, not at construction.
   * GuardWatcherPackage is appended to the autolinked packages.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here.
          add(GuardWatcherPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Install the on-disk event log first so anything that goes wrong
    // during the rest of startup (Expo modules init, RN host, etc.) lands
    // in `galraria_events.txt`.
    EventLog.install(this)
    // "stable".uppercase() is "STABLE", and the catch also falls back to STABLE, so the level is
    // STABLE on both paths.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // releaseLevel is assigned before this call, so it is already set when React Native loads.
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
