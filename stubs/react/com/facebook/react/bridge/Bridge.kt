// Stand-in for React Native's bridge classes. The JS side that calls the modules does not run on
// the JVM; the app's caller (the start, the tests) calls the module methods and hands in a Promise.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

interface NativeModule {
  fun getName(): String
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  internal var nativeModules: List<NativeModule> = emptyList()

  fun <T : NativeModule> getNativeModule(moduleClass: Class<T>): T? =
    nativeModules.firstOrNull { moduleClass.isInstance(it) }?.let { moduleClass.cast(it) }
}

class ReactApplicationContext(context: Context) : ReactContext(context)

abstract class ReactContextBaseJavaModule(
  protected val reactApplicationContext: ReactApplicationContext,
) : NativeModule

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, throwable: Throwable?)
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
