/*
 * Builds a Parcelable.Creator from a parsing lambda; reified T lets newArray create a typed array
 * of nulls.
 */
package dssl.client.util

import android.os.Parcel
import android.os.Parcelable

private inline fun <reified T: Any> parcelableCreator(crossinline create : (source: Parcel) -> T) = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = create(source)

    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}
