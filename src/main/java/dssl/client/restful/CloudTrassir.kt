/*
 * Represents a server reached through the cloud. Each constructor builds a ServerRepository,
 * subscribes to database and Cloud streams, and then copies the connection settings from its
 * source. Database streams keep fingerprint, statistics, trails and the offline password current.
 * Cloud user, enable and session updates move the availability state and trigger session renewal.
 * Connections go through the tube on a background thread, using either the server's own
 * credentials or the cloud user plus a node SID and offline password.
 */
package dssl.client.restful

import dssl.client.MainActivity
import dssl.client.data.ServerRepository
import dssl.client.data.Trail
import dssl.client.db.MainDatabase
import dssl.client.db.data.ServerStatistics
import dssl.client.db.entity.ServerEntity
import dssl.client.eventbus.Subscribe
import dssl.client.events.SessionAvailableEvent
import dssl.client.network.Connection
import dssl.client.network.handlers.JsonResponseHandler
import dssl.client.util.Utils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import org.json.JSONObject

class CloudTrassir : Registrator {

    companion object {
        /** Option inside server object that specifies use of cloud credentials to connect.*/
        private const val ATTRIBUTE_SERVER_CLOUD_CONNECT = "use_cloud_connect"
        /**
         * Key for the connection key in a JSON server object; when it is absent, a key is built
         * from localId and the cloud address.
         */
        private const val ATTRIBUTE_SERVER_CONNECTION_KEY = "server_connection_key"
    }

    private val serverRepository: ServerRepository
    private val cloud: Cloud

    /**
     * Holds only the streams tied to the current cloud user and is cleared on each user change. It
     * is nested inside subscriptions, so disposing that composite disposes this one too.
     */
    private val cloudUserSubscriptions: CompositeDisposable
    private val subscriptions: CompositeDisposable

    /**
     * Every constructor overwrites this value.
     */
    private var connectionKey: String = ""

    var trails: List<Trail> = emptyList()
        private set
    var fingerprint: String = ""
        private set
    var serverStatistics: ServerStatistics = ServerStatistics()
        private set

    /**
     * Reads the cached value, but the setter writes only to the repository. The cache changes when
     * the offline-password stream for the current cloud user emits, so a read straight after a set
     * can still return the old value.
     */
    var offlinePassword: String?
        get() = _offlinePassword
        set(password) {
            serverRepository.updateOfflinePassword(
                    cloudUser = cloud.user,
                    serverGuid = id,
                    offlinePassword = password
            )
        }

    /**
     * Written only by the offline-password stream subscribed in fetchUserFields.
     */
    private var _offlinePassword: String? = null

    /**
     * Builds the server from a stored entity. requireNotNull throws IllegalArgumentException when
     * the entity has no connection key, and a null fingerprint becomes an empty string.
     */
    constructor(connection: Connection, entity: ServerEntity) : super(connection, entity) {
        val db = MainDatabase.getInstance()
        serverRepository = ServerRepository(
                cloudUsersDao = db.cloudUsersDao,
                serversDao = db.serversDao,
                channelsDao = db.channelsDao,
                cloudServerOfflineCapabilitiesDao = db.cloudServerOfflineCapabilitiesDao
        )
        cloud = Cloud.getInstance()
        cloudUserSubscriptions = CompositeDisposable()
        subscriptions = CompositeDisposable(
                cloudUserSubscriptions
        )

        // An enabled server starts in DISABLED_CLOUD while the cloud connection is turned off.
        if (enable && cloud.isDisabledConnection) {
            setAvailabilty(Server.AvailabilityState.DISABLED_CLOUD)
        }

        fetchDataFromDb()
        subscribeToCloudUpdates()

        connectionKey = requireNotNull(entity.serverConnectionKey)
        useCloudLogin = entity.isUseCloudLogin

        fingerprint = entity.fingerprint ?: ""

        serverStatistics = entity.serverStatistics
    }

    /**
     * Builds the server from a JSON object. Cloud login defaults to true when use_cloud_connect is
     * missing.
     */
    constructor(connection: Connection, server: JSONObject) : super(connection, server) {
        val db = MainDatabase.getInstance()
        serverRepository = ServerRepository(
                cloudUsersDao = db.cloudUsersDao,
                serversDao = db.serversDao,
                channelsDao = db.channelsDao,
                cloudServerOfflineCapabilitiesDao = db.cloudServerOfflineCapabilitiesDao
        )
        cloud = Cloud.getInstance()
        cloudUserSubscriptions = CompositeDisposable()
        subscriptions = CompositeDisposable(
                cloudUserSubscriptions
        )

        if (enable && cloud.isDisabledConnection) {
            setAvailabilty(Server.AvailabilityState.DISABLED_CLOUD)
        }

        fetchDataFromDb()
        subscribeToCloudUpdates()

        connectionKey = server.optString(ATTRIBUTE_SERVER_CONNECTION_KEY, Utils.createConnectionKey(localId, cloud.address))
        useCloudLogin = server.optBoolean(ATTRIBUTE_SERVER_CLOUD_CONNECT, true)
    }

    /**
     * Builds the server from a model, which always uses cloud login. nodeKey is later passed to
     * the cloud to get the node SID used in getPassword.
     */
    constructor(model: CloudTrassirModel) : super(model) {
        val db = MainDatabase.getInstance()
        serverRepository = ServerRepository(
                cloudUsersDao = db.cloudUsersDao,
                serversDao = db.serversDao,
                channelsDao = db.channelsDao,
                cloudServerOfflineCapabilitiesDao = db.cloudServerOfflineCapabilitiesDao
        )
        cloud = Cloud.getInstance()
        cloudUserSubscriptions = CompositeDisposable()
        subscriptions = CompositeDisposable(
                cloudUserSubscriptions
        )

        if (enable && cloud.isDisabledConnection) {
            setAvailabilty(Server.AvailabilityState.DISABLED_CLOUD)
        }

        fetchDataFromDb()
        subscribeToCloudUpdates()

        connectionKey = model.connectionKey
        useCloudLogin = true
        hub = model.hub
        nodeKey = model.nodeKey

        this.serverStatistics = model.serverStatistics
    }

    override fun setConnectionKey(key: String) {
        connectionKey = key
    }

    override fun connectionKey(): String = connectionKey

    /**
     * Starts connectWithTube on a thread named "Tube" only when the server is ready and not
     * already connecting. Otherwise, it reports DISABLED_CLOUD with an Enable-tagged event, but
     * only if the cloud connection is disabled; in every other case it does nothing.
     */
    override fun connect() {
        if (readyForConnect() && !isActiveConnectingNow()) {
            MainActivity.runOnBackgroundThread(Runnable { connectWithTube() }, "Tube")
        } else {
            if (cloud.isDisabledConnection) {
                setAvailabilty(Server.AvailabilityState.DISABLED_CLOUD)
                eventSubscription.send(SessionAvailableEvent(this), Subscribe.Tags.Enable)
            }
        }
    }

    override fun shutdown() {
        super.shutdown()
        // tube is nullable, so the disconnect is skipped when no tube exists.
        MainActivity.tube?.disconnectFromDevice(this)
    }

    override fun isReadyForRenewSession() =
            super.isReadyForRenewSession() && readyForConnect()

    /**
     * A server with no address or a non-positive acceptorId is renewed through the tube, but only
     * when acceptorId is negative. For example, acceptorId -1 with renewal allowed resets the
     * logs, counts an attempt, sets CONNECTING and starts the tube. acceptorId 0 with an empty
     * address does nothing, and acceptorId 5 with an address uses the base renewal.
     */
    override fun renewSession(sysInfoHandler: JsonResponseHandler?) {
        if (address.isNullOrEmpty() || acceptorId <= 0) {
            if (acceptorId < 0 && isReadyForRenewSession()) {
                lastConnectionLog = null
                last_error = null
                attemptConnectionCount++
                setAvailabilty(Server.AvailabilityState.CONNECTING)
                MainActivity.runOnBackgroundThread(Runnable { connectWithTube() }, "Tube")
            }
        } else super.renewSession(sysInfoHandler)
    }

    /**
     * An online cloud always allows a connection and a disabled one never does. Offline, the
     * server needs stored trails and, under cloud login, an offline password. For example, two
     * trails with cloud login and a null password give false.
     */
    override fun readyForConnect() = when {
        cloud.isOnline -> true
        cloud.isDisabledConnection -> false
        else -> trails.isNotEmpty() && (!useCloudLogin || offlinePassword != null)
    }

    override fun getUser() = if (!useCloudLogin) user else cloud.user

    /**
     * Under cloud login, the result is "CLOUDPLAINSID " followed by the node SID if one exists,
     * then a newline and "OFFLINE <password>" if an offline password is cached. For example, SID
     * "abc" and password "p" give "CLOUDPLAINSID abc\nOFFLINE p".
     */
    override fun getPassword() = if (!useCloudLogin) password else {
        StringBuilder().apply {
            append("CLOUDPLAINSID ")
            cloud.getNodeSid(nodeKey)?.apply { append(this) }
            offlinePassword?.apply {
                append("\nOFFLINE $this")
            }
        }.toString()
    }

    /**
     * Both streams are keyed by server id, and each emission overwrites the field.
     */
    private fun fetchDataFromDb() {
        subscriptions += serverRepository.getFingerprintUpdates(id).subscribeBy(
                onError = Logger::error,
                onNext = { fingerprint = it }
        )

        subscriptions += serverRepository.getServerStatisticsUpdates(id).subscribeBy(
                onError = Logger::error,
                onNext = { serverStatistics = it }
        )
    }

    private fun fetchUserFields(user: String) {
        // clear, not dispose, stops the previous user's streams from writing into trails and the
        // password while keeping the composite usable for the new ones.
        cloudUserSubscriptions.clear()

        cloudUserSubscriptions += serverRepository.getOfflinePasswordUpdates(
                cloudUser = user,
                serverGuid = id
        ).subscribeBy(
                onNext = { _offlinePassword = it.value }
        )

        cloudUserSubscriptions += serverRepository.getTrailsUpdates(
                cloudUser = user,
                serverGuid = id
        ).subscribeBy(
                onNext = { trails = it }
        )
    }

    private fun subscribeToCloudUpdates() {
        // distinctUntilChanged stops a repeated emission of the same user from tearing down and
        // rebuilding its streams.
        subscriptions += cloud.getUserUpdates()
                .distinctUntilChanged()
                .subscribeBy(
                        onError = Logger::error,
                        onNext = ::fetchUserFields
                )

        subscriptions += cloud.getEnableUpdates()
                .subscribeBy(
                        onError = Logger::error,
                        onNext = { enabled ->
                            if (enabled) {
                                onCloudEnabled()
                            } else {
                                onCloudDisabled()
                            }
                        }
                )

        // Only the fact that the session changed matters; the emitted value is ignored.
        subscriptions += cloud.sessionUpdates
                .subscribeBy(
                        onError = Logger::error,
                        onNext = { onCloudAvailabilityChange() }
                )
    }

    /**
     * Disposes every stream, including the per-user ones. Call this when the instance is dropped
     * so its fields stop being updated.
     */
    fun unsubscribe() {
        subscriptions.dispose()
    }

    /**
     * Stop connecting if server uses cloud login and has no active connection.
     * Renew session if all requirements are met.[readyForConnect]
     */
    private fun onCloudAvailabilityChange() {
        if (enable) {
            // A cloud-login server with no active connection cannot reach the server at this
            // point.
            val haveNoAccess = useCloudLogin && isInactiveConnection()
            if (haveNoAccess) {
                setAvailabilty(Server.AvailabilityState.NOT_AVAILABLE)
            }
        }

        // Renewal is tried even for a disabled server. isReadyForRenewSession also requires
        // readyForConnect.
        if (isReadyForRenewSession()) {
            renewSession(null)
        }
    }

    /**
     * Leave the disabled-cloud state once cloud is enabled again.
     * Renew session if all requirements are met.[readyForConnect]
     */
    private fun onCloudEnabled() {
        // Only DISABLED_CLOUD is reset; every other state is left as it is.
        if (enable && availability == Server.AvailabilityState.DISABLED_CLOUD) {
            setAvailabilty(Server.AvailabilityState.NOT_AVAILABLE)
        }

        if (isReadyForRenewSession()) {
            renewSession(null)
        }
    }

    /**
     * Mark enabled server as disabled with cloud and notify subscribers.
     */
    private fun onCloudDisabled() {
        if (!enable) return

        setAvailabilty(Server.AvailabilityState.DISABLED_CLOUD)
        // Uses the Finish tag, unlike the Enable tag that connect sends for the same state.
        eventSubscription.send(SessionAvailableEvent(this), Subscribe.Tags.Finish)
    }

    override fun getRegistratorType() = "cloud_trassir"
}
