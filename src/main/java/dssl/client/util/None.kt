/*
 * Empty Optional whose value is always null; Nothing and covariance let it stand for any
 * Optional<T>.
 */
package dssl.client.util

object None : Optional<Nothing>() {
    override val value: Nothing?
        get() = null

    override fun toString(): String {
        return "None"
    }
}
