package dssl.client.extensions

/**
 * How View.runOnUiThread runs its action: ASYNC posts it; SYNC_UI_ONLY runs it at once on the main
 * thread and posts it from others; SYNC also waits for it from other threads.
 */
enum class RunBehavior {
    ASYNC,
    SYNC_UI_ONLY,
    SYNC
}
