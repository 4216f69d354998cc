/*
 * Parses JSON into reified T, keeping generic type arguments through a TypeToken.
 */
package dssl.client.extensions

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

private inline fun <reified T> Gson.fromJson(json: String): T =
	this.fromJson(json, object : TypeToken<T>() {}.type)
