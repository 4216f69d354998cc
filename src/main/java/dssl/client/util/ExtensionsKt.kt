/*
 * Flips an AtomicBoolean atomically, retrying compareAndSet whenever another thread changed it
 * between read and write.
 */
@file:JvmName("ExtensionsKt")

package dssl.client.util

import java.util.concurrent.atomic.AtomicBoolean

public inline fun AtomicBoolean.negate() {
    while (true) {
        val oldValue = get()
        var newValue = !oldValue
        if (compareAndSet(oldValue, newValue)) {
            break
        }
    }
}
