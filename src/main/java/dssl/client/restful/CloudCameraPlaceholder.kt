/*
 * Creates a CloudCamera from only an id, name and user, copied from another CloudCamera or loaded
 * from a CameraPlaceholderModel, and turns it back into that model with toModel.
 */
package dssl.client.restful

import dssl.client.db.entity.CameraPlaceholderModel
import dssl.client.util.Utils

class CloudCameraPlaceholder : CloudCamera {

    /**
     * The connection key strips a trailing "-m" from the id, while the id field keeps it. Health
     * starts as a new DeviceHealth.
     */
    private constructor(id: String, name: String, user: String) : super(
        Utils.createConnectionKey(id.removeSuffix("-m"), "placeholder"),
    ) {
        this.id = id
        this.name = name
        this.user = user
        this.health = DeviceHealth()
    }

    constructor(camera: CloudCamera) : this(
        id = camera.id,
        name = camera.name,
        user = camera.user,
    )

    constructor(model: CameraPlaceholderModel) : this(
        id = model.guid,
        name = model.name,
        user = model.user,
    )

    fun toModel(): CameraPlaceholderModel {
        return CameraPlaceholderModel(id, name, user)
    }
}
