/*
 * Exposes a draggable view and the views kept still, and receives dismiss progress.
 */
package dssl.client.common.interfaces

import android.view.View

interface DragDismissChild {

    val draggableView: View

    val staticViewGroup: List<View>

    fun onDismissProgressChanged(progress: Float)

}
