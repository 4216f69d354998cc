/*
 * Lets repository subclasses launch database work as coroutines on one thread shared by every
 * repository, with exceptions logged rather than passed to the caller.
 */
package dssl.client.data

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

import timber.log.Timber

abstract class BaseRepository : CoroutineScope {

    override val coroutineContext: ExecutorCoroutineDispatcher
        get() = context

    @Suppress("EXPERIMENTAL_API_USAGE")
    protected fun <T> runDbTask(body: suspend () -> T): Job = launch(block = {
        try {
            body()
        } catch (error: Exception) {
            Timber.e(error, "DB task execution failed")
        }
    })

    companion object {

        // Held in the companion object, so tasks from every BaseRepository instance share this one
        // thread and never run in parallel.
        private val context = newSingleThreadContext("DbTask")
    }
}
