/*
 * Decides whether a drag dismiss may start, and hears its progress, completion or cancellation.
 */
package dssl.client.common.interfaces

interface DragDismissDelegate {

    fun shouldStartDismiss(): Boolean

    fun onDismissCompleted()

    fun onDismissProgress(progress: Float)

    fun onDismissCanceled()

}
