/*
 * Represents a channel marked as lost, built from a stored model, another channel or JSON. It adds
 * a removed flag that carries through toModel and copy. Every constructor sets the lost resource
 * type.
 */
package dssl.client.restful

import dssl.client.db.entity.ChannelModel
import org.json.JSONObject

class LostChannel : Channel {

    companion object {
        private val ATTRIBUTE_REMOVED = "is_removed"
    }

    var thumbnailRequested: Boolean = false
    var removed: Boolean = false

    constructor(model: ChannelModel) : super(model) {
        resource_type = CloudResponseParser.ChannelResourceType.CHANNEL_LOST
        // When the base reports no streams, the main stream is marked available so at least one
        // stream counts as available.
        if (noStreamsAvailable()) isMainStreamAvailable = true
        removed = model.isRemoved
    }

    /**
     * The removed flag is not taken from the source here, so it stays false.
     */
    constructor(channel: Channel) : super(channel) {
        resource_type = CloudResponseParser.ChannelResourceType.CHANNEL_LOST
        if (noStreamsAvailable()) isMainStreamAvailable = true
    }

    constructor(jsonChannel: JSONObject) : super(jsonChannel) {
        resource_type = CloudResponseParser.ChannelResourceType.CHANNEL_LOST
        if (noStreamsAvailable()) isMainStreamAvailable = true
        // A missing is_removed key means the channel is not removed.
        removed = jsonChannel.optBoolean(ATTRIBUTE_REMOVED, false)
    }

    override fun toModel(): ChannelModel {
        val model = super.toModel()
        model.isRemoved = removed
        return model
    }

    override fun copy(another: Channel) {
        // The smart cast selects the LostChannel overload, which also copies removed. Any other
        // channel copies only the base fields and leaves removed as it was.
        if (another is LostChannel) copy(another)
        else super.copy(another)
    }

    fun copy(another: LostChannel) {
        super.copy(another)
        removed = another.removed
    }
}
