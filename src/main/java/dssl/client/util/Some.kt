/*
 * Non-empty Optional holding a non-null value, with equality by value as a data class.
 */
package dssl.client.util

data class Some<out T: Any>(override val value: T) : Optional<T>()
