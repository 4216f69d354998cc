/*
 * Declares action-bar navigation-button controls; getDrawerToggle may return null, so callers must
 * handle a missing toggle.
 */
package dssl.client.navigationbar

import androidx.appcompat.app.ActionBarDrawerToggle

interface ActionBarOwner {
    fun setNavigationButtonAsHome()
    fun setNavigationButtonAsUp()
    fun setNavigationButtonProgress(offset: Float)
    fun getDrawerToggle(): ActionBarDrawerToggle?
    fun disableNavigation()
}
