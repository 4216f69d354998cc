/*
 * Base for registrator servers. Its factory methods choose the cloud or local subclass from a type
 * string found in JSON or in a stored entity. The constructors fill the shared identity,
 * credentials and flags from each source, and a disabled server starts in the disabled
 * availability state. Event subscriptions are keyed by the connection key, and a non-empty
 * connection name replaces the server name.
 */
package dssl.client.restful

import dssl.client.MainActivity
import dssl.client.db.entity.ServerEntity
import dssl.client.events.Subscription
import dssl.client.network.Connection
import org.json.JSONObject

abstract class Registrator : Server {

    companion object {
        private const val ATTRIBUTE_LOCAL_ID = "id"
        private const val ATTRIBUTE_SERVER_ID = "server_id"
        private const val ATTRIBUTE_SERVER_NAME = "name"
        private const val ATTRIBUTE_SERVER_CONNECTION_NAME = "connection_name"
        private const val ATTRIBUTE_SERVER_SHOW_NETWORK_CHANNELS = "show_network_channels"
        private const val ATTRIBUTE_SERVER_ENABLE = "enable"
        private const val ATTRIBUTE_USER = "user"
        private const val ATTRIBUTE_PASSWORD = "password"
        private const val ATTRIBUTE_REGISTRATOR_TYPE = "registrator_type"

        const val TYPE_SERVER_LOCAL = "registrator"
        const val TYPE_SERVER_CLOUD = "cloud_trassir"

        @JvmStatic
        fun load(connection: Connection, server: JSONObject): Registrator =
                when (server.optString(ATTRIBUTE_REGISTRATOR_TYPE, TYPE_SERVER_LOCAL)) {
                    TYPE_SERVER_CLOUD -> CloudTrassir(connection, server)
                    else -> LocalTrassir(connection, server)
                }

        @JvmStatic
        fun load(connection: Connection, entity: ServerEntity): Registrator {
            val registratorType: String = entity.registratorType
            // The same rule applies as for JSON: any type other than the cloud one gives
            // LocalTrassir.
            return when (registratorType) {
                TYPE_SERVER_CLOUD -> CloudTrassir(connection, entity)
                else -> LocalTrassir(connection, entity)
            }
        }
    }

    var connectionName = ""

    constructor(connection: Connection) : super(connection)

    constructor(connection: Connection, server: JSONObject) : this(connection) {
        // A missing id keeps whatever localId the Server constructor left.
        localId = server.optInt(ATTRIBUTE_LOCAL_ID, localId)
        // A missing or empty server_id falls back to the local id as text, so a localId of 7 gives
        // the id "7".
        id = server.optString(ATTRIBUTE_SERVER_ID).takeUnless { it.isNullOrEmpty() }
                ?: localId.toString()
        name = server.optString(ATTRIBUTE_SERVER_NAME)
        // The "SDK" user applies only when the key is absent; an explicit empty string is kept.
        user = server.optString(ATTRIBUTE_USER, "SDK")
        password = server.optString(ATTRIBUTE_PASSWORD)

        connectionName = server.optString(ATTRIBUTE_SERVER_CONNECTION_NAME)
        showNetworkChannels = server.optBoolean(ATTRIBUTE_SERVER_SHOW_NETWORK_CHANNELS, true)
        // A missing enable key reads as false, so the server starts disabled.
        enable = server.optBoolean(ATTRIBUTE_SERVER_ENABLE)
        if (!enable!!) availability = AvailabilityState.DISABLED_CONNECTION
    }

    constructor(connection: Connection, entity: ServerEntity) : this(connection) {
        localId = entity.id
        id = entity.serverGuid
        name = entity.name
        user = entity.user
        password = entity.password
        connectionName = entity.connectionName
        showNetworkChannels = entity.isShowNetworkChannels
        enable = entity.isEnabled
        if (!enable!!) availability = AvailabilityState.DISABLED_CONNECTION
    }

    /**
     * This uses the app-wide MainActivity connection. Only the ids and the name come from the
     * model; subclasses set the rest.
     */
    constructor(model: TrassirModel) : this(MainActivity.connection) {
        localId = model.id
        // The guid falls back to the local id in the same way as server_id does for JSON.
        id = model.guid.takeUnless { it.isNullOrEmpty() } ?: localId.toString()
        name = model.name
    }

    abstract fun getRegistratorType(): String

    override fun getEventSubscription(): Subscription {
        // The subscription is named "RegistratorEvents" and tied to this server's connection key.
        return Subscription(this, "RegistratorEvents", connectionKey())
    }

    // A non-empty connection name takes precedence over the server name
    override fun getName(): String {
        return connectionName.takeUnless { it.isEmpty() } ?: super.getName()
    }
}
