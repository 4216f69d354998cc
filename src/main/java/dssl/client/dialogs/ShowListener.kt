package dssl.client.dialogs

import android.content.DialogInterface
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * When the dialog is shown, makes the links in its texts tappable, so that the addresses of the
 * about text open in the browser.
 */
class ShowListener(private val dialog: AlertDialog) : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface) {
        dialog.window?.decorView?.let { makeLinksClickable(it) }
    }

    private fun makeLinksClickable(view: View) {
        if (view is TextView && view !is android.widget.Button)
            view.movementMethod = LinkMovementMethod.getInstance()
        if (view is ViewGroup)
            for (i in 0 until view.childCount) makeLinksClickable(view.getChildAt(i))
    }
}
