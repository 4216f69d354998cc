/*
 * Holds the editable settings of a local server: address, ports and credentials, with ports
 * starting from the app defaults. The connection key comes from the id and the address, and it is
 * rebuilt only when the address actually changes.
 */
package dssl.client.restful

import dssl.client.MainActivity
import dssl.client.util.Utils

class LocalTrassirModel : TrassirModel() {

    var address: String = ""
        set(value) =
            if (value != field) {
                field = value
                updateConnectionKey()
            } else {
                Unit
            }

    var sdkPort: Int = MainActivity.settings.defaultSdkPort
    var videoPort: Int = MainActivity.settings.defaultVideoPort
    var user: String = ""
    var password: String = ""

    override fun createConnectionKey(): String {
        return Utils.createConnectionKey(id, address)
    }

}
