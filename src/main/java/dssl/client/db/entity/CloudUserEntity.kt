/*
 * Room table of cloud users; the unique index on username stops two rows sharing a username.
 */
package dssl.client.db.entity

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "cloud_users",
    indices = [Index("username", unique = true)]
)
data class CloudUserEntity(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val username: String,
) {
    /**
     * Passing id 0 lets Room generate the key when the row is inserted.
     */
    @Ignore
    constructor(username: String) : this(0, username)
}
