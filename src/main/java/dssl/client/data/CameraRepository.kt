/*
 * Turns cloud camera placeholders and channels into database models and hands saves and deletes to
 * runDbTask, so each call returns while the work is queued on the shared database thread. Reads
 * instead come back as an Rx Maybe from the placeholders DAO, subscribed on the io scheduler.
 */
package dssl.client.data

import dssl.client.db.dao.CameraPlaceholdersDao
import dssl.client.db.dao.ChannelsDao
import dssl.client.restful.Channel
import dssl.client.restful.CloudCameraPlaceholder

import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers

class CameraRepository(
    private val cameraPlaceholdersDao: CameraPlaceholdersDao,
    private val channelsDao: ChannelsDao
) : BaseRepository() {

    fun saveCameraPlaceholders(
        cameraPlaceholders: Collection<CloudCameraPlaceholder>
    ) {
        // Conversion runs on the caller's thread before launching, so the database task receives
        // only finished models.
        cameraPlaceholders.map { it.toModel() }.let { models ->
            runDbTask {
                cameraPlaceholdersDao.saveCameraPlaceholders(models)
            }
        }
    }

    fun loadCameraPlaceholders(isCloudEnabled: Boolean): Maybe<List<CloudCameraPlaceholder>> = when {
        // With cloud disabled the Maybe completes with no value and the DAO is never queried.
        !isCloudEnabled -> Maybe.empty()
        else -> cameraPlaceholdersDao.getCameraPlaceholders()
            .subscribeOn(Schedulers.io())
            .map { models ->
                models.map { model -> CloudCameraPlaceholder(model) }
            }
    }

    fun deleteCameraPlaceholders() {
        runDbTask {
            cameraPlaceholdersDao.deleteCameraPlaceholders()
        }
    }

    fun saveCloudCameraChannels(cameraChannels: Collection<Channel>) {
        cameraChannels.map { it.toModel() }.let { models ->
            runDbTask {
                channelsDao.saveCloudCameraChannels(models)
            }
        }
    }

    fun deleteCloudCameraChannels() {
        runDbTask {
            channelsDao.deleteCloudCameraChannels()
        }
    }
}
