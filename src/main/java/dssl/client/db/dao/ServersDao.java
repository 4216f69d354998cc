/*
 * Declares the Room data-access interface for the servers table, inheriting generic entity
 * operations from BaseDao and adding SQL queries that look rows up by numeric id or by server_guid
 * with registrator_type. Maybe results emit at most one row and complete empty when nothing
 * matches. Flowable results re-emit whenever Room sees the servers table change. Single results
 * always deliver a list, which may be empty.
 */
package dssl.client.db.dao;

import androidx.room.Dao;
import androidx.room.Query;

import dssl.client.db.data.ServerStatistics;
import dssl.client.db.entity.ServerEntity;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

@Dao
public interface ServersDao extends BaseDao<ServerEntity> {

    @Query("DELETE FROM servers WHERE id = :id")
    void deleteServer(int id);

    @Query("SELECT * FROM servers WHERE id = :id")
    Maybe<ServerEntity> getServer(int id);

    /**
     * Clears both flags but keeps the row, so a local registrator row cleared here becomes
     * eligible for removeUnusedLocalServers.
     */
    @Query("UPDATE servers SET is_enabled = 0, is_added = 0 WHERE id = :id")
    void removeFromAdded(int id);

    @Query("SELECT * FROM servers WHERE is_added = 1")
    Maybe<List<ServerEntity>> getAddedServers();

    @Query("SELECT * FROM servers WHERE registrator_type = 'registrator' " +
            "  AND address = :address " +
            "  AND sdk_port = :sdkPort")
    Maybe<ServerEntity> getLocalServer(String address, int sdkPort);

    @Query("UPDATE servers SET server_guid = :newServerGuid WHERE id = :id")
    void updateServerGuid(int id, String newServerGuid);

    /**
     * Deletes a local registrator row only when it is not added and no template channel's
     * channel_id contains "SID-" followed by its guid; e.g. guid abc is kept while a channel id
     * "xSID-abcy" exists. A NULL server_guid makes the LIKE pattern NULL, so NOT EXISTS holds and
     * that row is deleted.
     */
    @Query("DELETE FROM servers WHERE registrator_type = 'registrator' " +
            "  AND is_added = 0 " +
            "  AND NOT EXISTS (" +
            "   SELECT * FROM template_channels " +
            "   WHERE channel_id LIKE '%SID-'||server_guid||'%')")
    void removeUnusedLocalServers();

    /**
     * Overload of getServer(int) that uses the guid-plus-type pair instead of the row id.
     */
    @Query("SELECT * FROM servers WHERE server_guid = :serverGuid" +
            " AND registrator_type = :registratorType")
    Maybe<ServerEntity> getServer(String serverGuid, String registratorType);

    /**
     * Emits the two statistics columns again after each change to the servers table, and only for
     * rows of the cloud registrator type.
     */
    @Query("SELECT last_view_time_stamp, frequency_use" +
            " FROM servers" +
            " WHERE server_guid = :serverGuid" +
            " AND registrator_type = 'cloud_trassir'")
    Flowable<ServerStatistics> getServerStatisticsUpdates(String serverGuid);

    /**
     * If the username is absent from cloud_users, the subquery yields NULL, the comparison never
     * holds and the list is empty; only servers with non-null serialized_trails are returned.
     */
    @Query("SELECT s.* FROM " +
            "servers AS s" +
            " INNER JOIN cloud_server_offline_capabilities AS c" +
            " ON s.id = c.server_id" +
            " WHERE s.registrator_type = 'cloud_trassir'" +
            " AND c.cloud_user_id = (SELECT id FROM cloud_users WHERE username = :cloudUser) " +
            " AND c.serialized_trails IS NOT NULL")
    Single<List<ServerEntity>> getTrailedCloudServers(String cloudUser);

    /**
     * Uses the same user lookup as getTrailedCloudServers, but filters on is_added instead of
     * trails.
     */
    @Query("SELECT s.* FROM " +
            "servers AS s" +
            " INNER JOIN cloud_server_offline_capabilities AS c" +
            " ON s.id = c.server_id" +
            " WHERE s.registrator_type = 'cloud_trassir'" +
            " AND c.cloud_user_id = (SELECT id FROM cloud_users WHERE username = :cloudUser)" +
            " AND s.is_added = :isAdded")
    Single<List<ServerEntity>> getCloudServers(String cloudUser, boolean isAdded);

    @Query("UPDATE servers SET fingerprint = :fingerprint" +
            " WHERE server_guid = :serverGuid" +
            " AND registrator_type = 'cloud_trassir'")
    void updateFingerprint(String fingerprint, String serverGuid);

    @Query("SELECT fingerprint FROM servers" +
            " WHERE server_guid = :serverGuid" +
            " AND registrator_type = 'cloud_trassir'")
    Flowable<String> getFingerprintUpdates(String serverGuid);

}
