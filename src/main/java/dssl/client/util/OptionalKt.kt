/*
 * Wraps a non-null receiver in Some and maps null to None.
 */
package dssl.client.util

inline fun <T: Any> T?.toOptional() = if (this != null) Some(this) else None
