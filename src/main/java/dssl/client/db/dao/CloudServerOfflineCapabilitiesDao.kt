/*
 * Reads and writes two nullable columns, offline_password and serialized_trails, in
 * cloud_server_offline_capabilities. Each row is located by a cloud username and a server guid,
 * resolved through subqueries on cloud_users and on servers whose registrator_type is
 * 'cloud_trassir'. The Flowable reads give Room's observable streams, which re-emit as these
 * tables change.
 */
package dssl.client.db.dao

import androidx.room.Dao
import androidx.room.Query
import dssl.client.db.entity.CloudServerOfflineCapabilityEntity
import io.reactivex.Flowable

@Dao
interface CloudServerOfflineCapabilitiesDao : BaseDao<CloudServerOfflineCapabilityEntity> {

    @Query("""
        SELECT offline_password FROM cloud_server_offline_capabilities
        WHERE cloud_user_id = (SELECT id FROM cloud_users WHERE username = :cloudUser)
        AND   server_id = (SELECT id FROM servers WHERE server_guid = :serverGuid AND registrator_type = 'cloud_trassir')
    """)
    /**
     * Emits a list because the key may match no rows. If the user or server is unknown, the
     * subquery yields NULL, the comparison fails and the list is empty. Elements are nullable to
     * match the column.
     */
    fun getOfflinePasswordUpdates(cloudUser: String, serverGuid: String): Flowable<List<String?>>

    @Query("""
        UPDATE cloud_server_offline_capabilities SET offline_password = :offlinePassword
        WHERE cloud_user_id = (SELECT id FROM cloud_users WHERE username = :cloudUser)
        AND   server_id = (SELECT id FROM servers WHERE server_guid = :serverGuid AND registrator_type = 'cloud_trassir')
    """)
    /**
     * Passing null clears the password. If the user or server lookup finds nothing, no row is
     * updated and no error is raised.
     */
    fun updateOfflinePassword(cloudUser: String, serverGuid: String, offlinePassword: String?)


    @Query("""
        SELECT serialized_trails FROM cloud_server_offline_capabilities
        WHERE cloud_user_id = (SELECT id FROM cloud_users WHERE username = :cloudUser)
        AND   server_id = (SELECT id FROM servers WHERE server_guid = :serverGuid AND registrator_type = 'cloud_trassir')
    """)
    /**
     * Uses the same keying and empty-list behaviour as getOfflinePasswordUpdates, applied to
     * serialized_trails.
     */
    fun getSerializedTrailsUpdates(cloudUser: String, serverGuid: String): Flowable<List<String?>>

    @Query("""
        UPDATE cloud_server_offline_capabilities SET serialized_trails = :serializedTrails
        WHERE cloud_user_id = (SELECT id FROM cloud_users WHERE username = :cloudUser)
        AND   server_id = (SELECT id FROM servers WHERE server_guid = :serverGuid AND registrator_type = 'cloud_trassir')
    """)
    fun updateSerializedTrails(cloudUser: String, serverGuid: String, serializedTrails: String?)

}
