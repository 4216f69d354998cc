/*
 * Holds a channel's cloud service as a listing item: its name, tariff label, archive depth,
 * liveness and price. constructService looks up the tariff object by the channel's tariff id.
 * totalPrice scales a per-bitrate price for merged channels, reads the current channel from
 * MainActivity settings and applies a monthly floor. Equality uses channel id and item type, while
 * areContentsTheSame compares the displayed fields, so list diffing can tell identity apart from
 * content changes.
 */
package dssl.client.myservices.entity

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.common.AbstractListingItem
import dssl.client.common.interfaces.ListingItem
import dssl.client.models.CloudTariffs
import dssl.client.restful.Channel
import dssl.client.restful.ChannelId
import dssl.client.util.StringUtils

import java.util.Calendar

import timber.log.Timber

class ServiceEntity(channel: Channel, tariff: CloudTariffs.Tariff?, val isAlive: Boolean) : AbstractListingItem() {

    companion object {
        const val MIN_PAID_BITRATE = 64
        const val MIN_DAY_COST = 0.01

        @JvmStatic
        fun constructService(channel: Channel, isAlive: Boolean, tariffs: Array<CloudTariffs.Tariff>?): ServiceEntity {
            val tariff = CloudTariffs.getTariff(channel.tariffId, tariffs)
            return ServiceEntity(channel, tariff, isAlive)
        }
    }

    var currencySymbol: String? = null
    // Used to disambiguate separate view types with same class
    private var itemType: Int = 0
    val name: String = channel.name
    val channelId: ChannelId = channel.id
    /**
     * Falls back to the localized unknown string when the channel's tariff label is null or empty.
     */
    val tariff: String = channel.tariff.takeIf { !it.isNullOrEmpty() } ?: run {
        Timber.i("Trying to initialize ServiceEntity from channel with empty tariff")
        MainActivity.context.getString(R.string.unknown)
    }
    /**
     * Here tariff is the constructor's Tariff object, which shadows the String property; with no
     * tariff, depth is 0 days and price is 0.0.
     */
    val archiveDepth: Long = tariff?.archive_depth_days ?: 0L
    private val price = tariff?.price ?: 0.0

    /**
     * Calculate total price; for a merged channel it depends on the stream bitrates
     */
    val totalPrice: Double
        get() {
            if (!channelId.isMerged) {
                return price
            }
            // A merged channel missing from settings costs 0.0.
            val mergedChannel = MainActivity.settings.getChannel(channelId) ?: return 0.0
            var bitrate = 0
            if (mergedChannel.isMainStreamAvailable) {
                bitrate += mergedChannel.main_bitrate_kb.coerceAtLeast(MIN_PAID_BITRATE)
            }
            if (mergedChannel.isSubStreamAvailable) {
                bitrate += mergedChannel.sub_bitrate_kb.coerceAtLeast(MIN_PAID_BITRATE)
            }
            // Example: price 0.5, main 32 kb raised to 64 and sub 128 give bitrate 192 and 96.0;
            // in a 30-day month the floor is 0.3, so 96.0 is returned.
            val calculatedPrice = price * bitrate
            val monthLengthInDays = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH) // Number of days in current month
            val minPrice = MIN_DAY_COST * monthLengthInDays

            // With no stream available, bitrate is 0, so the month floor is the result.
            return calculatedPrice.coerceAtLeast(minPrice)
        }

    override fun isGroup() = false

    fun setItemType(type: Int) {
        itemType = type
    }

    override fun getItemType(): Int {
        return itemType
    }

    override fun getGroupType(): Int {
        return itemType
    }

    override fun areContentsTheSame(other: ListingItem): Boolean {
        if (other !is ServiceEntity) {
            return false
        }
        return name == other.name && tariff == other.tariff && price == other.price
                && archiveDepth == other.archiveDepth
                && isAlive == other.isAlive
    }

    override fun deepCompareTo(other: ListingItem): Int {
        return if (other is ServiceEntity) {
            StringUtils.NumberAwareComparator.doCompare(name, other.name)
        } else 0
    }

    /**
     * Hashes only channelId, which stays consistent with equals because equal items share it.
     */
    override fun hashCode(): Int {
        return channelId.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return (other is ServiceEntity
                && channelId == other.channelId
                && itemType == other.itemType)
    }

}
