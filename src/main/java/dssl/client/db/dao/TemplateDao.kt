/*
 * Reads all rows of the templates table or deletes one by id.
 */
package dssl.client.db.dao

import androidx.room.Dao
import androidx.room.Query
import dssl.client.db.entity.TemplateModel
import io.reactivex.Maybe

@Dao
interface TemplateDao : BaseDao<TemplateModel> {

    @Query("SELECT * FROM templates")
    fun getAll(): Maybe<List<TemplateModel>>

    /**
     * Deletes only the templates row and leaves template_channels untouched.
     */
    @Query("DELETE FROM templates WHERE id = :id")
    fun removeTemplate(id: Int)
}
