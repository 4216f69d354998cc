/*
 * toPairWithDefault turns up to two items into a pair, filling gaps with default: [a] gives (a,
 * default); three items throw.
 */
package dssl.client.extensions

fun <T> List<T>.getOrDefault(index: Int, default: T) : T
	= if(index in 0..lastIndex) this[index] else default

fun <T> List<T>.toPairWithDefault(default: T): Pair<T, T> {
	if(this.size > 2) {
		error("List length is greater than 2")
	}
	return getOrDefault(0, default) to getOrDefault(1, default)
}
