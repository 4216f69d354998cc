/*
 * Copies a Bundle's Parcelable array into an Array<T> of the same size; null if getParcelableArray
 * gives null.
 */
package dssl.client.extensions

import android.os.Bundle

@Suppress("UNCHECKED_CAST")
private inline fun <reified T> Bundle.getTypedParcelableArray(key: String): Array<T>? =
	this.getParcelableArray(key)?.let {
		val result = arrayOfNulls<T>(it.size) as Array<T>
		System.arraycopy(it, 0, result, 0, minOf(it.size, result.size))
		result
	}
