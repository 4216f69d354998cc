/*
 * Declares window-level navigation operations; unlike ActionBarOwner it also sets the title,
 * navigates back, re-enables navigation and reports whether the drawer is open.
 */
package dssl.client.navigationbar

/**
 * Интерфейс окна для управления ActionBar'ом.
 */
interface NavigationRoot {
    fun setTitle(title: String)
    fun setNavigationProgress(progress: Float)
    fun navigateBack()
    fun setNavigationButtonAsUp()
    fun setNavigationButtonAsHome()
    fun enableNavigation()
    fun disableNavigation()
    fun isDrawerOpen(): Boolean
}
