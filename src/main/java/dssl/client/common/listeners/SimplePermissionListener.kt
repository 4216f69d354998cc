/*
 * Adapts a Dexter single-permission listener to name-based callbacks and splits denials into
 * permanent and plain ones. A rationale request sets a flag that the next grant or denial clears.
 * As a result, a permanent denial that follows a rationale is reported as just denied, not
 * permanently denied.
 */
package dssl.client.common.listeners

import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

abstract class SimplePermissionListener : PermissionListener {

    private var isRationaleRequested = false

    open fun onPermissionPermanentlyDenied(name: String) {
        // no-op
    }

    open fun onPermissionJustDenied(name: String) {
        // no-op
    }

    open fun onPermissionRationaleShouldBeShown(name: String, token: PermissionToken) {
        // By default, continues the request without showing any rationale to the user.
        token.continuePermissionRequest()
    }

    abstract fun onPermissionGranted(name: String)

    final override fun onPermissionGranted(response: PermissionGrantedResponse) {
        onPermissionGranted(response.permissionName)
        isRationaleRequested = false
    }

    final override fun onPermissionDenied(response: PermissionDeniedResponse) {
        // Example: after a rationale, isPermanentlyDenied true with isRationaleRequested true
        // takes the else branch and calls onPermissionJustDenied.
        if (response.isPermanentlyDenied && !isRationaleRequested) {
            onPermissionPermanentlyDenied(response.permissionName)
        } else {
            onPermissionJustDenied(response.permissionName)
        }

        isRationaleRequested = false
    }

    final override fun onPermissionRationaleShouldBeShown(
        permission: PermissionRequest,
        token: PermissionToken
    ) {
        // Set before calling the overridable hook, so the flag is already true whatever the
        // subclass does with the token.
        isRationaleRequested = true
        onPermissionRationaleShouldBeShown(permission.name, token)
    }
}
