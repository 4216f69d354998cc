/*
 * Room table of camera placeholders; guid is the sole primary key, so each guid appears once.
 */
package dssl.client.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "camera_placeholders")
data class CameraPlaceholderModel(
        @PrimaryKey
        var guid: String,
        var name: String,
        var user: String
)
