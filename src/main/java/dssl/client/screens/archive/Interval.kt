/*
 * Mutable time span with start, finish and an activity level defaulting to 15.
 */
package dssl.client.screens.archive

internal data class Interval @JvmOverloads constructor(var start: Long, var finish: Long, var activity: Int = 15)
