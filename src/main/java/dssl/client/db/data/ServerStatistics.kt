/*
 * Holds two Room-mapped columns, a last-view timestamp and a usage frequency, both defaulting to
 * zero.
 */
package dssl.client.db.data

import androidx.room.ColumnInfo

data class ServerStatistics(
        @ColumnInfo(name = "last_view_time_stamp")
        val lastViewTimeStamp: Long = 0,
        @ColumnInfo(name = "frequency_use")
        val frequencyUse: Double = 0.0
)
