/*
 * Dagger root component for application-wide singletons, built from five modules. Each inject
 * method fills the injected fields of one class that the framework or caller creates itself:
 * activities, screens and billing classes. The provide methods hand context, settings, cloud and
 * connection manager bindings to code that holds the component.
 */
package dssl.client.di.components

import android.content.Context
import dagger.Component
import dssl.client.MainActivity
import dssl.client.billing.BillingInteractor
import dssl.client.billing.services.PurchaseConfirmation
import dssl.client.di.modules.AppModule
import dssl.client.di.modules.BillingModule
import dssl.client.di.modules.CloudModule
import dssl.client.di.modules.ConnectionModule
import dssl.client.di.modules.RepositoryModule
import dssl.client.restful.Cloud
import dssl.client.restful.Settings
import dssl.client.screens.ScreenReview
import dssl.client.screens.ScreenVideo2
import dssl.client.screens.SplashScreenActivity
import dssl.client.util.CloudConnectionManager
import javax.inject.Singleton

@Singleton
@Component(modules = [AppModule::class,
    CloudModule::class,
    ConnectionModule::class,
    BillingModule::class,
    RepositoryModule::class])
interface AppComponent {

    fun inject(activity: MainActivity)

    fun inject(splash: SplashScreenActivity)

    fun inject(interactor: BillingInteractor)

    fun inject(worker: PurchaseConfirmation)

    fun inject(screenVideo2: ScreenVideo2)

    fun inject(screenReview: ScreenReview)


    /**
     * Each of these four bindings is scoped as a singleton in its module, so every call returns
     * the same instance.
     */
    fun provideContext(): Context

    fun provideSettings(): Settings

    fun provideCloud(): Cloud

    fun provideCCM(): CloudConnectionManager
}
