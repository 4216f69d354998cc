/*
 * Saves a cloud username as a CloudUserEntity through the DAO's insertIfEmpty, launched with
 * runDbTask on the shared database thread.
 */
package dssl.client.data

import dssl.client.db.dao.CloudUsersDao
import dssl.client.db.entity.CloudUserEntity

class CloudUserRepository(
    private val cloudUsersDao: CloudUsersDao
) : BaseRepository() {

    fun saveUser(username: String) {
        runDbTask {
            cloudUsersDao.insertIfEmpty(CloudUserEntity(username))
        }
    }
}
