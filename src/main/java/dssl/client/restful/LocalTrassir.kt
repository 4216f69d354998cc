/*
 * Builds a locally addressed registrator from a JSON server description, a stored server entity or
 * an edited LocalTrassirModel. Each constructor lets Registrator fill the shared fields first,
 * then sets the address and the SDK and video ports. The type string it reports is the one
 * Registrator.load treats as its default kind.
 */
package dssl.client.restful

import dssl.client.MainActivity
import dssl.client.db.entity.ServerEntity
import dssl.client.network.Connection
import org.json.JSONObject

class LocalTrassir : Registrator {

    companion object {
        private const val ATTRIBUTE_ADDRESS = "address"
        private const val ATTRIBUTE_SDK_PORT = "port"
        private const val ATTRIBUTE_VIDEO_PORT = "video_port"
    }

    constructor(connection: Connection, server: JSONObject) : super(connection, server) {
        // A missing address becomes an empty string.
        address = server.optString(ATTRIBUTE_ADDRESS)
        // A missing or non-numeric port falls back to the app-wide default from settings.
        sdkPort = server.optInt(ATTRIBUTE_SDK_PORT, MainActivity.settings.defaultSdkPort)
        videoPort = server.optInt(ATTRIBUTE_VIDEO_PORT, MainActivity.settings.defaultVideoPort)
    }

    constructor(connection: Connection, entity: ServerEntity) : super(connection, entity) {
        address = entity.address
        // Here a null port throws IllegalArgumentException instead of falling back to a default.
        sdkPort = requireNotNull(entity.sdkPort)
        videoPort = requireNotNull(entity.videoPort)
    }

    constructor(model: LocalTrassirModel) : super(model) {
        address = model.address
        sdkPort = model.sdkPort
        videoPort = model.videoPort
        // Registrator's model constructor sets only the ids and the name, so the credentials are
        // copied here.
        user = model.user
        password = model.password
    }

    override fun getRegistratorType() = Registrator.TYPE_SERVER_LOCAL

}
