/*
 * Reads, clears and wholesale replaces the camera_placeholders table.
 */
package dssl.client.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import dssl.client.db.entity.CameraPlaceholderModel
import io.reactivex.Maybe

@Dao
interface CameraPlaceholdersDao : BaseDao<CameraPlaceholderModel> {

    @Query("SELECT * FROM camera_placeholders")
    fun getCameraPlaceholders(): Maybe<List<CameraPlaceholderModel>>

    @Query("DELETE FROM camera_placeholders")
    fun deleteCameraPlaceholders()

    /**
     * The delete and insert run as one transaction, so a failing insert also undoes the delete. An
     * empty collection leaves the table empty.
     */
    @Transaction
    fun saveCameraPlaceholders(models: Collection<CameraPlaceholderModel>) {
        deleteCameraPlaceholders()
        insert(models)
    }
}
