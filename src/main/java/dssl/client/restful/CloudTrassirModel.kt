/*
 * Holds a cloud server's settings: hub, node key, statistics, health, and an account taken from a
 * stored entity's connection key. The connection key is built from the guid and the account, and
 * it is rebuilt whenever the account changes.
 */
package dssl.client.restful

import dssl.client.db.data.ServerStatistics
import dssl.client.db.entity.ServerEntity
import dssl.client.util.Utils

class CloudTrassirModel : TrassirModel {

    constructor()

    /**
     * A null connection key throws IllegalArgumentException. Because the split is limited to two
     * parts, "g-a-b" gives the account "a-b", and a key with no "-" becomes the account unchanged.
     */
    constructor(entity: ServerEntity) : super(entity) {
        // The account is the part of the connection key after the first "-"
        account = requireNotNull(entity.serverConnectionKey).split("-", limit = 2).last()
        serverStatistics = entity.serverStatistics
    }

    var account: String = ""
        set(value) =
            if (value != field) {
                field = value
                // The field is assigned before the key is rebuilt, so the new key uses the new
                // account. Assigning the same value leaves the key alone.
                updateConnectionKey()
            } else {
                // The setter is an if/else expression, so this branch has to produce a value.
                Unit
            }

    var hub: String = ""
    var nodeKey: String = ""
    var serverStatistics: ServerStatistics = ServerStatistics()
    var health: DeviceHealth? = null

    override fun createConnectionKey(): String {
        return Utils.createConnectionKey(guid, account)
    }

}
