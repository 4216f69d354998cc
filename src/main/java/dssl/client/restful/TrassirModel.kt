/*
 * Base for server models that keep id, guid and name. The connectionKey is rebuilt by the subclass
 * whenever id or guid actually changes.
 */
package dssl.client.restful

import dssl.client.db.entity.ServerEntity
import dssl.client.util.Utils

abstract class TrassirModel {
    /**
     * The initializer does not run the setter, so connectionKey stays "" until id or guid is
     * assigned.
     */
    var id: Int = Utils.generateLocalId()
        set(value) {
            // Assigning the same value does nothing, which skips a needless rebuild of the key.
            if (value == field) {
                return
            }
            field = value
            updateConnectionKey()
        }
    var guid: String = ""
        set(value) {
            if (value == field) {
                return
            }
            field = value
            updateConnectionKey()
        }
    var connectionKey = ""
        private set
    var name = ""

    protected abstract fun createConnectionKey(): String


    constructor() {

    }

    protected fun updateConnectionKey() {
        connectionKey = createConnectionKey()
    }

    constructor(entity: ServerEntity) : this() {
        id = entity.id
        guid = entity.serverGuid
        name = entity.name
    }
}
