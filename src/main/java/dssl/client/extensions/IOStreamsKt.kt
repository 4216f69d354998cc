package dssl.client.extensions

import java.io.InputStream

/**
 * Keeps reading until length bytes have arrived or the stream ends. Returns the number of bytes
 * read, or -1 if none.
 */
fun InputStream.readCompletely(array: ByteArray, offset: Int = 0, length: Int = array.size): Int {
	var bytesLeft = length
	var currOffset = offset
	do {
		val bytesRead = this.read(array, currOffset, bytesLeft)
		// end of stream: -1 if nothing was read at all, otherwise the bytes read so far
		if (bytesRead < 0) {
			return if (bytesLeft == length) -1 else length - bytesLeft
		}
		currOffset += bytesRead
		bytesLeft -= bytesRead
	} while (bytesLeft > 0)
	return length - bytesLeft
}
