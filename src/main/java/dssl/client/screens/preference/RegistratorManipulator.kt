/*
 * Base preference screen that gives subclasses one ServerRepository, built lazily from the shared
 * MainDatabase DAOs.
 */
package dssl.client.screens.preference

import dssl.client.data.ServerRepository
import dssl.client.db.MainDatabase
import dssl.client.screens.BasePreferenceScreen

open class RegistratorManipulator :BasePreferenceScreen(){
    /**
     * Created on first access, not when the screen is constructed.
     */
    protected val serverRepository: ServerRepository by lazy {
        val db = MainDatabase.getInstance()
        return@lazy ServerRepository(db.cloudUsersDao, db.serversDao, db.channelsDao, db.cloudServerOfflineCapabilitiesDao)
    }
}
