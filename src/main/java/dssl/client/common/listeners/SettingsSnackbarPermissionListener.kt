package dssl.client.common.listeners

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar
import dssl.client.R

/**
 * A permission listener that, once the permission is denied for good, shows a snackbar in the given
 * container whose action opens the app's system settings, where the permission can still be
 * granted.
 */
abstract class SettingsSnackbarPermissionListener(private val container: ViewGroup) : SimplePermissionListener() {

    override fun onPermissionPermanentlyDenied(name: String) {
        val context = container.context
        Snackbar.make(container, R.string.no_access, Snackbar.LENGTH_LONG)
            .setAction(R.string.application_settings) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            .show()
    }
}
