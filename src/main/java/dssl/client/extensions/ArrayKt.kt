/*
 * Copies an array into a new Array<T> of newSize, truncating or null-padding the end.
 */
package dssl.client.extensions

@Suppress("UNCHECKED_CAST")
private inline fun <reified T, U> Array<U>.typedCopyOf(newSize: Int = this.size): Array<T> =
	(kotlin.arrayOfNulls<T>(newSize) as Array<T>).apply {
		System.arraycopy(
			this@typedCopyOf, 0, this@apply, 0,
			minOf(this@typedCopyOf.size, newSize)
		)
	}
