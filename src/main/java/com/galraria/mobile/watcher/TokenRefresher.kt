package com.galraria.mobile.watcher

/**
 * Hook for the watcher to fetch a fresh access token.
 */
fun interface TokenRefresher {
    /**
     * Refreshes the access token; returns the new token, or null when it
     * cannot be refreshed.
     */
    fun refresh(): String?
}
