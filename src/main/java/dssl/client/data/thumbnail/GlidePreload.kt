/*
 * Declares an empty interface with no members.
 */
package dssl.client.data.thumbnail

interface GlidePreload {
}
