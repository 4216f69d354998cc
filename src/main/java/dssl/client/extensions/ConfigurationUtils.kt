/*
 * Orientation checks on Configuration; both return false when the orientation is undefined.
 */
@file:JvmName("ConfigurationUtils")

package dssl.client.extensions

import android.content.res.Configuration

fun Configuration.isLandscape() = this.orientation == Configuration.ORIENTATION_LANDSCAPE

fun Configuration.isPortrait() = this.orientation == Configuration.ORIENTATION_PORTRAIT
