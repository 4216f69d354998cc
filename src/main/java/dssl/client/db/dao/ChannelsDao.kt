/*
 * Queries and edits the channels table, splitting rows by origin 2 and by whether their
 * server_guid belongs to an enabled row in servers. Channels that template_channels still
 * references can be kept and marked with resource_type 31, which deleteLostForServerId later
 * purges.
 */
package dssl.client.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import dssl.client.db.entity.ChannelModel
import io.reactivex.Maybe

@Dao
interface ChannelsDao : BaseDao<ChannelModel> {

    @Query("SELECT * FROM channels")
    fun getAll(): Maybe<List<ChannelModel>>

    @Query("SELECT * FROM channels WHERE origin == 2")
    fun getCloudCameraChannels(): Maybe<List<ChannelModel>>

    /**
     * Returns origin-2 rows regardless of server, plus any other row whose server is enabled.
     */
    @Query("""
        SELECT *
        FROM channels
        WHERE origin == 2
        OR EXISTS (
            SELECT *
            FROM servers
            WHERE servers.server_guid = channels.server_guid
            AND servers.is_enabled = 1
        )
    """)
    fun getEnabledServersAndCloudCameraChannels(): Maybe<List<ChannelModel>>

    /**
     * The complement of the origin-2 half of the query above: only non-origin-2 rows on enabled
     * servers.
     */
    @Query("""
        SELECT *
        FROM channels
        WHERE origin != 2
        AND EXISTS (
            SELECT *
            FROM servers
            WHERE servers.server_guid = channels.server_guid
            AND servers.is_enabled = 1
        )
        """)
    fun getEnabledServersChannels(): Maybe<List<ChannelModel>>

    /**
     * Removes only rows carrying 31, the value setAllChannelsLost writes.
     */
    @Query("DELETE FROM channels WHERE server_guid = :guid AND resource_type = 31")
    fun deleteLostForServerId(guid: String)

    @Query("DELETE FROM channels WHERE origin == 2")
    fun deleteCloudCameraChannels()

    /**
     * Deletes only the listed guids within the given server, so equal guids on other servers stay.
     */
    @Query("DELETE FROM channels WHERE server_guid = :serverGuid AND guid IN (:guid)")
    fun remove(serverGuid: String, vararg guid: String)

    @Query("DELETE FROM channels WHERE server_guid = :guid")
    fun removeServerChannels(guid: String)

    @Query("UPDATE channels SET resource_type = 31 WHERE server_guid = :guid")
    fun setAllChannelsLost(guid: String)

    /**
     * Counts this server's channels that some template_channels.channel_id mentions, using a LIKE
     * pattern of the channel guid, then anything, then SID- and the server guid. For example, guid
     * ch1 and server S9 give the pattern ch1%SID-S9%, which matches ch1_SID-S9.
     */
    @Query("""
            SELECT COUNT(*)
            FROM channels
            WHERE server_guid = :serverGuid
            AND EXISTS (
                SELECT *
                FROM template_channels
                WHERE channel_id LIKE guid||'%SID-'||server_guid||'%'
            )
            """)
    fun getUsedChannelCount(serverGuid: String): Int

    /**
     * Uses the same LIKE test as getUsedChannelCount, negated, so it deletes exactly the rows that
     * query does not count.
     */
    @Query("""
            DELETE
            FROM channels
            WHERE server_guid = :serverGuid
            AND NOT EXISTS (
                SELECT *
                FROM template_channels
                WHERE channel_id LIKE guid||'%SID-'||server_guid||'%'
            )
            """)
    fun removeUnusedChannels(serverGuid: String)

    /**
     * Within one transaction this keeps only the server's channels that templates reference and
     * sets each remaining one to resource_type 31.
     */
    @Transaction
    fun preserveTemplateChannels(serverGuid: String) {
        removeUnusedChannels(serverGuid)
        setAllChannelsLost(serverGuid)
    }

    @Transaction
    fun saveCloudCameraChannels(models: Collection<ChannelModel>) {
        deleteCloudCameraChannels()
        insert(models)
    }
}
