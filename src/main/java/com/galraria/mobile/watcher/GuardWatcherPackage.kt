package com.galraria.mobile.watcher

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Hands [GuardWatcherModule] to React Native. Added by hand to the autolinked
 * packages in MainApplication.
 */
class GuardWatcherPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(GuardWatcherModule(reactContext))
}
