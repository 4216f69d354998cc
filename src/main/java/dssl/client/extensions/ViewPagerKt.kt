/*
 * Gives the window of pages around the current ViewPager page, plus fake-drag helpers that return
 * false when dragging cannot start.
 */
package dssl.client.extensions

import androidx.viewpager.widget.ViewPager
import kotlin.ranges.IntRange

/**
 * Current 1, limit 2, 5 pages gives 0..3; with no adapter the range is empty.
 */
val ViewPager.pageRange: IntRange
	get() = IntRange(
		(currentItem - offscreenPageLimit).coerceAtLeast(0),
		(currentItem + offscreenPageLimit).coerceAtMost((adapter?.count ?: 0) - 1)
	)

fun ViewPager.performFakeDrag(action: ViewPager.() -> Unit): Boolean {
	if (!beginFakeDrag())
		return false
	action(this)
	endFakeDrag()
	return true
}

fun ViewPager.performFakeDragBy(xOffset: Float) = performFakeDrag { fakeDragBy(xOffset) }
