/*
 * Sets both the fragment's menu visibility and its deprecated user-visible hint from one flag.
 */
@file:JvmName("FragmentUtils")

package dssl.client.extensions

import androidx.fragment.app.Fragment

fun Fragment.setVisibility(isVisible: Boolean) {
	@Suppress("DEPRECATION")
	setMenuVisibility(isVisible)
	@Suppress("DEPRECATION")
	userVisibleHint = isVisible
}
