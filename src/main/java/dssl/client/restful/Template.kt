/*
 * Holds one template: a name, a pattern and a map from position keys to channel ids. It can be
 * built with a default pattern, from stored database rows or from JSON, and written back out to
 * database rows or a JSON array. When read from JSON, channel ids are rewritten according to the
 * type of the server they belong to. Only the methods that change the map itself are synchronized;
 * copyTo, toModel and write read it without locking.
 */
package dssl.client.restful

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.db.entity.TemplateChannelsModel
import dssl.client.db.entity.TemplateModel
import dssl.client.util.StringUtils
import kotlin.text.contains
import java.util.ArrayList
import java.util.SortedMap
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class Template {
    /**
     * -1 marks a template with no stored id, and the JSON constructor also uses it when the id is
     * missing.
     */
    var localId: Int = -1
    /**
     * Keys are ordered by StringUtils.DigitalComparator, so copyTo, toModel and write all walk
     * positions in that order.
     */
    var channels: SortedMap<String, ChannelId> = TreeMap<String, ChannelId>(StringUtils.DigitalComparator())
    var name = ""
    var pattern: String

    companion object {

        private val ATTRIBUTE_ID = "id"
        private val ATTRIBUTE_TEMPLATE_NAME = "name"
        private val ATTRIBUTE_TEMPLATE_PATTERN = "pattern"
        private val ATTRIBUTE_TEMPLATE_GUIDS = "guids"
        private val ATTRIBUTE_TEMPLATE_CHANNEL_POS = "channel_pos"
        private val ATTRIBUTE_TEMPLATE_CHANNEL_ID = "channel_id"
    }

    constructor() {
        pattern = MainActivity.context.resources.getString(R.string.default_template_pattern)
    }

    constructor(template: TemplateModel, channels: List<TemplateChannelsModel>) {


        localId = template.id
        name = template.name
        pattern = template.pattern

        // Rows with a blank channel id are dropped, so their positions are absent from the map. A
        // repeated position keeps the last row.
        channels.filter { it.channelId.isNotBlank() }.forEach {
            this.channels.put(it.position, ChannelId(it.channelId))

        }
    }


    constructor(template: JSONObject) {
        localId = template.optInt(ATTRIBUTE_ID, -1)
        name = template.optString(ATTRIBUTE_TEMPLATE_NAME, "")
        pattern = template.optString(ATTRIBUTE_TEMPLATE_PATTERN,
                MainActivity.context.resources.getString(R.string.default_template_pattern))
        val guids: JSONArray? = template.optJSONArray(ATTRIBUTE_TEMPLATE_GUIDS)
        if (guids != null) {
            val guidCount = guids.length()
            // An empty array gives the range 0..-1, so nothing is added.
            for (i in 0..guidCount - 1) {
                // Entries that are not JSON objects are skipped.
                val channel_id = guids.optJSONObject(i) ?: continue

                // An entry with no position gets the key "", so several such entries overwrite one
                // another.
                val position = channel_id.optString(ATTRIBUTE_TEMPLATE_CHANNEL_POS, "")
                var channelId = channel_id.optString(ATTRIBUTE_TEMPLATE_CHANNEL_ID, "")
                // Generic server ids are turned into local or cloud ones; channels of unknown servers are skipped
                if (channelId.contains("@SID-")) {
                    val sid = ChannelId.getServerId(channelId)

                    // The id is rewritten only if the server is known and is a Registrator;
                    // otherwise the whole entry is dropped.
                    val server = (MainActivity.settings.getStrongServer(sid) as? Registrator) ?: continue

                    if (server is LocalTrassir) {
                        channelId = channelId.replace("@SID-", "@LSID-")
                    } else {
                        channelId = channelId.replace("@SID-", "@CSID-")
                    }
                }
                this.channels.put(position, ChannelId(channelId))
            }
        }
    }

    @Synchronized
    fun addChannelToPosition(position: String, channel: ChannelId) {
        channels.put(position, channel)
    }

    @Synchronized
    fun clear() {
        channels.clear()
    }

    @Synchronized
    fun removeServerChannels(serverGuid: String): List<String> {
        val result = ArrayList<String>()
        // The call replaces values only under keys that already exist. It does not add or remove
        // keys while the map is being walked.
        channels.forEach {
            if (it.value.server == serverGuid) {
                result.add(it.value.id)
                // The position is kept with an empty ChannelId rather than removed, so the layout
                // keeps its slot. The returned list holds the ids that were cleared.
                channels.put(it.key, ChannelId())
            }
        }
        return result
    }

    @Synchronized
    fun containsChannel(channelId: ChannelId): Boolean = channels.containsValue(channelId)

    /**
     * The ChannelId objects are shared rather than copied. The target keeps its own map and
     * comparator.
     */
    fun copyTo(another: Template) {
        another.localId = localId
        another.pattern = pattern
        another.name = name
        another.channels.clear()
        for ((position, channel) in channels) {
            another.channels.put(position, channel)
        }

    }

    fun toModel(): Pair<TemplateModel, List<TemplateChannelsModel>> {

        // Every channel row takes the template's localId, so an unsaved template (-1) produces
        // rows with -1 as well.
        return Pair(TemplateModel(localId, name, pattern),
                channels.map { TemplateChannelsModel(localId, it.value.id, it.key) })

    }


    fun write(jsonTemplates: JSONArray) {
        try {
            val template = JSONObject()
            template.put(ATTRIBUTE_ID, localId)
            template.put(ATTRIBUTE_TEMPLATE_NAME, name)
            template.put(ATTRIBUTE_TEMPLATE_PATTERN, pattern)
            val guids = JSONArray()
            for ((position, channel) in channels) {
                if (channel != null) {
                    val channelId = JSONObject()
                    channelId.put(ATTRIBUTE_TEMPLATE_CHANNEL_POS, position)
                    channelId.put(ATTRIBUTE_TEMPLATE_CHANNEL_ID, channel.id)
                    guids.put(channelId)
                }
            }
            template.put(ATTRIBUTE_TEMPLATE_GUIDS, guids)
            jsonTemplates.put(template)
        } catch (e: JSONException) {
            Timber.e(e)
        }

    }
}
