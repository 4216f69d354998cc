/*
 * Sealed nullable wrapper; component1 allows destructuring into the value or null.
 */
package dssl.client.util

sealed class Optional<out T> {
    abstract val value: T?

    open operator fun component1(): T? = value
}
