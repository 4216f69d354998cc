/*
 * Carries a NetworkInfo, possibly null, as a mutable event payload.
 */
package dssl.client.events

import android.net.NetworkInfo

class ConnectivityEvent(var info: NetworkInfo?)
