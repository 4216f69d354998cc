/*
 * Keeps a server's view rate over a sliding window of FREQUENCY_WINDOW time units. viewsCountFor
 * estimates the views still inside the window as the stored rate times the overlap length.
 * updatedFor adds one view, stores the new rate and keeps lastViewTimeStamp strictly increasing.
 */
package dssl.client.util

import dssl.client.db.data.ServerStatistics
import dssl.client.db.entity.ServerEntity
import kotlin.math.min

private const val FREQUENCY_WINDOW = 2596000L

fun ServerEntity.updateServerStatisticsFor(timeStamp: Long) {
    serverStatistics = serverStatistics.updatedFor(timeStamp)
}

fun ServerStatistics.frequencyFor(timeStamp: Long): Double {
    return viewsCountFor(timeStamp) / FREQUENCY_WINDOW
}

private fun ServerStatistics.updatedFor(timeStamp: Long): ServerStatistics {
    return copy(
        maxOf(timeStamp, lastViewTimeStamp + 1),
        frequencyUse = (viewsCountFor(timeStamp) + 1) / (FREQUENCY_WINDOW + /* and the one we are going to add */ 1)
    )
}

private fun ServerStatistics.viewsCountFor(timeStamp: Long) =
    frequencyUse * (min(lastViewTimeStamp, timeStamp - 1) - (timeStamp - FREQUENCY_WINDOW) + 1).coerceAtLeast(0)
