/*
 * Keeps video servers, their channels and per-user offline data in the local database, wrapping
 * four DAOs behind one repository. Reads return RxJava Maybe, Single or Flowable streams, while
 * every write is handed to runDbTask from BaseRepository. Server rows are built from Registrator
 * or CloudTrassirModel objects and turned back into Registrator objects on load. Saving a cloud
 * server for a user also links it to that user's offline-capability row, whose trails and offline
 * password are streamed back with repeated values filtered out.
 */
package dssl.client.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import dssl.client.MainActivity
import dssl.client.db.dao.ChannelsDao
import dssl.client.db.dao.CloudServerOfflineCapabilitiesDao
import dssl.client.db.dao.CloudUsersDao
import dssl.client.db.dao.ServersDao
import dssl.client.db.data.ServerStatistics
import dssl.client.db.entity.CloudServerOfflineCapabilityEntity
import dssl.client.db.entity.ServerEntity
import dssl.client.restful.Channel
import dssl.client.restful.CloudTrassir
import dssl.client.restful.CloudTrassirModel
import dssl.client.restful.LocalTrassir
import dssl.client.restful.Registrator
import dssl.client.util.Optional
import dssl.client.util.toOptional
import dssl.client.util.updateServerStatisticsFor

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.rx2.await

class ServerRepository(private val cloudUsersDao: CloudUsersDao,
                       private val serversDao: ServersDao,
                       private val channelsDao: ChannelsDao,
                       private val cloudServerOfflineCapabilitiesDao: CloudServerOfflineCapabilitiesDao
): BaseRepository() {
    /**
     * Built on the first trail parse and reused by every later getTrailsUpdates emission.
     */
    private val trailsGson by lazy { Gson() }

    /**
     * Runs on the io scheduler and rebuilds a Registrator for each stored row using
     * MainActivity.connection.
     */
    fun loadAddedServers(): Maybe<List<Registrator>> {
        return serversDao.getAddedServers()
            .subscribeOn(Schedulers.io())
            .map { serverList ->
                val result = mutableListOf<Registrator>()
                serverList.forEach {
                    val registrator: Registrator? =
                        Registrator.load(MainActivity.connection, it)
                    // Rows for which Registrator.load returns null are dropped, so the list can be
                    // shorter than the stored rows.
                    if (registrator != null) {
                        result.add(registrator)
                    }
                }
                return@map result
            }
    }

    /**
     * Flattens the single list from the DAO so that each trailed server of the user arrives as its
     * own CloudTrassirModel item.
     */
    fun getAllTrailedServersForUser(cloudUser: String): Flowable<CloudTrassirModel> {
        return serversDao.getTrailedCloudServers(cloudUser)
            .subscribeOn(Schedulers.io())
            .flatMapPublisher { Flowable.fromIterable(it) }
            .map(::CloudTrassirModel)
    }

    /**
     * No subscribeOn is applied here, so the caller decides which scheduler runs the query.
     */
    fun getNotAddedCloudServersForUser(cloudUser: String): Single<List<ServerEntity>> {
        return serversDao.getCloudServers(cloudUser, false)
    }

    fun getCloudServer(serverGuid: String): Maybe<ServerEntity> {
        return serversDao.getServer(serverGuid, Registrator.TYPE_SERVER_CLOUD)
    }

    fun getLocalServer(address: String, sdkPort: Int): Maybe<ServerEntity> {
        return serversDao.getLocalServer(address, sdkPort)
    }

    /**
     * The conversion to ServerEntity happens on the calling thread, and the whole list then goes
     * to one insert call.
     */
    fun saveAllServers(serverArray: List<Registrator>) {
        val servers = serverArray.map(::ServerEntity)
        runDbTask { serversDao.insert(servers) }
    }

    fun updateServerStatistics(serverGuid: String) {
        // Whole seconds taken when the method is called, not when the task runs: for example,
        // 12345678 ms gives 12345.
        val timeStamp = System.currentTimeMillis() / 1000
        runDbTask {
            // await yields null when the Maybe completes empty, so an unknown guid leaves the
            // database untouched.
            val server = serversDao.getServer(serverGuid, Registrator.TYPE_SERVER_CLOUD).await()
            if (server != null) {
                server.updateServerStatisticsFor(timeStamp)
                serversDao.update(server)
            }
        }
    }

    /**
     * Local path: the existing row is found by localId, and no cloud user is passed, so no
     * offline-capability link is made.
     */
    fun saveServer(server: Registrator) {
        saveServer(
            server,
            createServerEntity = ::ServerEntity,
            updateServerEntity = ServerEntity::update,
            getServerEntity = { serversDao.getServer(it.localId).await() }
        )
    }

    // Updates the stored server or inserts a new one, then links it to the cloud user's offline capabilities
    private fun <T> saveServer(server: T, cloudUser: String? = null,
                               createServerEntity: (T) -> ServerEntity,
                               updateServerEntity: (ServerEntity, T) -> ServerEntity,
                               getServerEntity: suspend (T) -> ServerEntity?) {
        runDbTask {
            val existingServer = getServerEntity(server)
            val serverModel =
                if (existingServer != null) {
                    val updatedServer = updateServerEntity(existingServer, server)
                    serversDao.update(updatedServer)
                    existingServer
                } else {
                    val newServer = createServerEntity(server)
                    serversDao.insert(newServer)
                    newServer
                }
            // Only the CloudTrassirModel overload passes a user. An unknown user skips the link
            // but keeps the saved server.
            if (cloudUser != null) {
                val cloudUserEntity = cloudUsersDao.getUser(cloudUser).await()
                if (cloudUserEntity != null) {
                    // Called on every cloud save, whether the server row was just inserted or
                    // updated.
                    cloudServerOfflineCapabilitiesDao.insertIfEmpty(
                        CloudServerOfflineCapabilityEntity(cloudUserEntity, serverModel)
                    )
                }
            }
        }
    }

    /**
     * Looks up the existing row by the model's id rather than a localId.
     */
    fun saveServer(server: CloudTrassirModel, cloudUser: String) {
        saveServer(
            server,
            cloudUser,
            ::ServerEntity,
            ServerEntity::update,
            { serversDao.getServer(it.id).await() }
        )
    }

    fun removeServer(server: Registrator) {
        runDbTask {
            // A cloud server keeps its row and is only taken off the added list, while a local
            // server's row is deleted. Any other Registrator subtype is left alone.
            if (server is CloudTrassir) {
                serversDao.removeFromAdded(server.localId)
            } else if (server is LocalTrassir) {
                serversDao.deleteServer(server.localId)
            }
        }
    }

    fun removeUnusedLocalServers() {
        runDbTask { serversDao.removeUnusedLocalServers() }
    }

    fun removeFromAdded(server: Registrator) {
        runDbTask { serversDao.removeFromAdded(server.localId) }
    }

    /**
     * Runs the count synchronously on the caller's thread. The result is true when at least one
     * channel of the server is counted.
     */
    fun isServerUsedInTemplates(serverGuid: String): Boolean {
        return channelsDao.getUsedChannelCount(serverGuid) > 0
    }

    /**
     * singleOrNull turns an empty list, or one with more than one element, into null. toOptional
     * wraps that null so distinctUntilChanged can compare it too. An absent value becomes an empty
     * list, so [] gives null and then an empty List<Trail>.
     */
    fun getTrailsUpdates(cloudUser: String, serverGuid: String): Flowable<List<Trail>> {
        return cloudServerOfflineCapabilitiesDao.getSerializedTrailsUpdates(cloudUser, serverGuid)
            .map { it.singleOrNull().toOptional() }
            .distinctUntilChanged()
            .map {
                it.value?.let { value ->
                    trailsGson.fromJson<List<Trail>>(value, object : TypeToken<List<Trail>>() {}.type)
                } ?: emptyList()
            }
    }

    /**
     * Uses the same zero-or-one reduction as getTrailsUpdates but leaves the result as an
     * Optional, which is empty when no row matches.
     */
    fun getOfflinePasswordUpdates(cloudUser: String, serverGuid: String): Flowable<Optional<String>> {
        return cloudServerOfflineCapabilitiesDao.getOfflinePasswordUpdates(cloudUser, serverGuid)
            .map { it.singleOrNull().toOptional() }
            .distinctUntilChanged()
    }

    /**
     * Consecutive equal fingerprints are dropped, so subscribers only see changes.
     */
    fun getFingerprintUpdates(serverGuid: String): Flowable<String> {
        return serversDao.getFingerprintUpdates(serverGuid).distinctUntilChanged()
    }

    fun getServerStatisticsUpdates(serverGuid: String): Flowable<ServerStatistics> {
        return serversDao.getServerStatisticsUpdates(serverGuid).distinctUntilChanged()
    }

    fun updateServerGuid(server: Registrator, newServerGuid: String) {
        runDbTask { serversDao.updateServerGuid(server.localId, newServerGuid) }
    }

    fun updateSerializedTrails(cloudUser: String, serverGuid: String, serializedTrails: String?) {
        runDbTask {
            cloudServerOfflineCapabilitiesDao
                .updateSerializedTrails(cloudUser, serverGuid, serializedTrails)
        }
    }

    fun updateOfflinePassword(cloudUser: String, serverGuid: String, offlinePassword: String?) {
        runDbTask {
            cloudServerOfflineCapabilitiesDao
                .updateOfflinePassword(cloudUser, serverGuid, offlinePassword)
        }
    }

    fun updateFingerprint(serverGuid: String, fingerprint: String) {
        runDbTask { serversDao.updateFingerprint(fingerprint, serverGuid) }
    }

    /**
     * Channels whose id is fromCloudCamera are left out. Both the filtering and the mapping happen
     * before the database task is queued.
     */
    fun saveChannels(channels: Collection<Channel>) {
        val channelModels = channels
            .filterNot { it.id.fromCloudCamera }
            .map { it.toModel() }
        runDbTask { channelsDao.insert(channelModels) }
    }

    /**
     * With cloud enabled, the query also returns cloud camera channels along with the enabled
     * servers' channels.
     */
    fun loadAllChannels(isCloudEnabled: Boolean): Maybe<List<Channel>> {
        return (if (isCloudEnabled) channelsDao.getEnabledServersAndCloudCameraChannels() else channelsDao.getEnabledServersChannels())
            .subscribeOn(Schedulers.io())
            .map { it.map(Channel::fromModel) }
    }

    /**
     * Keyed by server.id, unlike the other server operations here, which use localId.
     */
    fun deleteLostChannelsForServer(server: Registrator) {
        runDbTask { channelsDao.deleteLostForServerId(server.id) }
    }

    fun preserveTemplateChannels(serverGuid: String) {
        runDbTask { channelsDao.preserveTemplateChannels(serverGuid) }
    }

    fun deleteChannelsForServer(serverGuid: String) {
        runDbTask { channelsDao.removeServerChannels(serverGuid) }
    }

    fun moveChannelsToLost(serverGuid: String) {
        runDbTask { channelsDao.setAllChannelsLost(serverGuid) }
    }
}
