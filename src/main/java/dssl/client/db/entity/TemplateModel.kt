/*
 * Room table of templates, keyed by an id set by the caller rather than a generated one.
 */
package dssl.client.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "templates")
data class TemplateModel(@PrimaryKey var id: Int,
                         var name: String,
                         var pattern: String)
