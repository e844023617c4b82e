package com.galraria.mobile.watcher

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Watches the default network and calls [onRestored] when an Internet-capable
 * network comes up and again when it becomes validated. Observation only: the
 * caller decides what to do with it.
 *
 * onCapabilitiesChanged fires repeatedly on the same network. The
 * [internetSeen] and [validated] edge guards turn that into one call per
 * transition.
 */
class NetworkRestoreWatcher(
  private val context: Context,
  private val onRestored: (reason: String) -> Unit,
) {
  // Edge flags, reset when the network loses Internet or is lost.
  @Volatile private var internetSeen = false
  @Volatile private var validated = false
  @Volatile private var registered = false

  private val callback = object : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
      val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      val currentlyValidated =
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

      if (!hasInternet) {
        internetSeen = false
        validated = false
        return
      }
      if (!internetSeen) {
        internetSeen = true
        onRestored("network up, not yet validated")
      }
      if (currentlyValidated && !validated) {
        validated = true
        onRestored("network validated")
      }
      if (!currentlyValidated) {
        validated = false
      }
    }

    override fun onLost(network: Network) {
      internetSeen = false
      validated = false
    }
  }

  fun start() {
    if (registered) return
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: return
    try {
      cm.registerDefaultNetworkCallback(callback)
      registered = true
    } catch (e: Throwable) {
      EventLog.warn(TAG, "register network callback failed: ${e.message}")
    }
  }

  fun stop() {
    if (!registered) return
    registered = false
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: return
    try {
      cm.unregisterNetworkCallback(callback)
    } catch (e: Throwable) {
      EventLog.warn(TAG, "unregister network callback failed: ${e.message}")
    }
  }

  companion object {
    private const val TAG = "NetworkRestore"
  }
}
