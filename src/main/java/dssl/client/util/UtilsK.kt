/*
 * Prices a channel by its stream bitrates and picks a background image. performPriceCalculate
 * passes both bitrates, only the sub one, or otherwise the main one to calculatePrice.
 */
@file:JvmName("UtilsK")

package dssl.client.util

import dssl.client.R
import dssl.client.restful.Channel
import java.util.Calendar

fun calculatePrice(price: Double = 0.0, vararg bitrates: Int):Double {
    val daysInMonth = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)
    // Bitrates below 64 count as 64, so price 0.001 with bitrates 32 and 500 gives 0.564; the
    // result is floored at 0.01 per day of this month.
    return (price * bitrates.fold(0) { acc, item -> acc + item.coerceAtLeast(64) }).coerceAtLeast(.01 * daysInMonth)
}

fun performPriceCalculate(servicePrice: Double, channel: Channel):  Double{
    val mainStreamBitrate = channel.main_bitrate_kb
    val subStreamBitrate = channel.sub_bitrate_kb
    return when {
        channel.isMainStreamAvailable() && channel.isSubStreamAvailable() ->
            calculatePrice(servicePrice, mainStreamBitrate, subStreamBitrate)
        !channel.isMainStreamAvailable() && channel.isSubStreamAvailable() -> calculatePrice(
            servicePrice,
            subStreamBitrate
        )
        else -> calculatePrice(servicePrice, mainStreamBitrate)
    }
}

fun getSkyBackgroundImageId(orientation: Int) =
        if (orientation == 1) R.drawable.cloud_background_hq_phone else R.drawable.cloud_background_hq_landscape
