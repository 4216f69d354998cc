/*
 * Launches a coroutine in the scope on Dispatchers.Main, overriding the scope's dispatcher; start
 * defaults to CoroutineStart.DEFAULT.
 */
package dssl.client.extensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchAtMain(
	start: CoroutineStart = CoroutineStart.DEFAULT,
	block: suspend CoroutineScope.() -> Unit
): Job = launch(Dispatchers.Main, start, block)
