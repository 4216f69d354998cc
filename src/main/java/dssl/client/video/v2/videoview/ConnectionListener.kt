/*
 * Callbacks for stream switches, token requests and receipts, and completed connections.
 */
package dssl.client.video.v2.videoview

interface ConnectionListener {
    fun onChangeStream(isHardware: Boolean?)
    fun onTokenReceived(token: String)
    fun onConnected()
    fun onTokenRequested()
}
