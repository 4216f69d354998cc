package dssl.client.screens

/**
 * A page of the video pager that is told when it becomes interactive (a neighbour being dragged
 * into view, or selected in code), when it stops being so, and when it is selected or left.
 */
interface InteractivePage {
    fun onPageEnabled()
    fun onPageDisabled()
    fun onPageSelected(selected: Boolean)
}
