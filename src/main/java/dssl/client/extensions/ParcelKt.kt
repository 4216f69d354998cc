/*
 * Parcels a Boolean as Int 1 or 0; any nonzero value reads back as true.
 */
package dssl.client.extensions

import android.os.Parcel

fun Parcel.readBoolean(): Boolean = this.readInt() != 0

fun Parcel.writeBoolean(value: Boolean) = this.writeInt(if(value) 1 else 0)
