/*
 * Adapts a two-argument Kotlin lambda into an RxJava BiFunction, passing both arguments through
 * unchanged.
 */
package dssl.client.video.v2.videoview

import io.reactivex.functions.BiFunction

internal class BiFunctionAdapter(private val function: (Any, Any) -> Any) : BiFunction<Any, Any, Any> {
    override fun apply(t1: Any, t2: Any): Any = function(t1, t2)
}
