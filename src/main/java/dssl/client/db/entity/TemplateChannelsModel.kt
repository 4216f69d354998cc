/*
 * Room table that places channels in templates, one row per channel and template; deleting a
 * template row also deletes its channel rows through the cascading foreign key.
 */
package dssl.client.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

@Entity(tableName = "template_channels",
        foreignKeys = [ForeignKey(entity = TemplateModel::class,
                parentColumns = ["id"],
                childColumns = ["template_id"],
                onDelete = ForeignKey.CASCADE)])
data class TemplateChannelsModel(@ColumnInfo(name = "template_id") var templateId: Int,
                                 @ColumnInfo(name = "channel_id") var channelId: String,
                                 var position: String) {

    /**
     * Left at zero so that Room generates the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

}
