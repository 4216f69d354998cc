/*
 * An RxJava predicate that negates its input, so only false values pass.
 */
package dssl.client.video.v2.videoview

import io.reactivex.functions.Predicate

internal object InvertBooleanPredicate : Predicate<Boolean> {
    override fun test(it: Boolean) = !it
}
