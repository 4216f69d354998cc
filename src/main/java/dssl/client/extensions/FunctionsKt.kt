/*
 * Curries a two-argument function: f.curried()(a)(b) calls f(a, b).
 */
package dssl.client.extensions

fun <P1, P2, R> ((P1, P2) -> R).curried(): (P1) -> (P2) -> R = { p1 -> { p2 -> this(p1, p2) } }
