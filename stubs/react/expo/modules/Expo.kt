// Stand-in for Expo's Android classes (not served built): the activity delegate wrapper, the React
// host factory and the application lifecycle dispatcher. No Expo module is present to dispatch to.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}

object ExpoReactHostFactory {
  /** A host whose context, once started, hands out the native modules of [packageList]. */
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    object : ReactHost {
      override var currentReactContext: ReactContext? = null

      override fun start() {
        if (currentReactContext != null) return
        val reactContext = ReactApplicationContext(context)
        reactContext.nativeModules = packageList.flatMap { it.createNativeModules(reactContext) }
        currentReactContext = reactContext
      }
    }
}

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(@Suppress("UNUSED_PARAMETER") application: Application) {}

  fun onConfigurationChanged(
    @Suppress("UNUSED_PARAMETER") application: Application,
    @Suppress("UNUSED_PARAMETER") newConfig: Configuration,
  ) {}
}
