/*
 * Builds the application-wide Dagger component at start-up and keeps it in a static field, then
 * enables vector drawables from resources and sets up logging. Other classes, such as workers that
 * inject themselves, read this component, so reading it before onCreate runs throws because the
 * lateinit field is still unset. Log records always go to a debug tree. When the build flag is on,
 * a second tree also forwards records above DEBUG to Crashlytics.
 */
package dssl.client

import android.util.Log

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication

import com.crashlytics.android.Crashlytics

import dssl.client.di.components.AppComponent
import dssl.client.di.components.DaggerAppComponent
import dssl.client.di.modules.AppModule
import dssl.client.di.modules.BillingModule
import dssl.client.di.modules.CloudModule
import dssl.client.di.modules.ConnectionModule
import dssl.client.di.modules.RepositoryModule

import timber.log.Timber

open class TrassirApp : MultiDexApplication() {
    companion object {
        @JvmStatic
        lateinit var appComponent: AppComponent
            /**
             * Only this class can assign the component; everyone else can only read it.
             */
            private set
    }

    override fun onCreate() {
        super.onCreate()

        // Dagger initialize
        appComponent = DaggerAppComponent.builder()
            .appModule(AppModule(this))
            .billingModule(BillingModule())
            .cloudModule(CloudModule())
            .connectionModule(ConnectionModule())
            .repositoryModule(RepositoryModule())
            .build()

        // Enable vector drawables from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Timber trees
        Timber.plant(Timber.DebugTree())
        if (BuildConfig.enableCrashlytics) Timber.plant(CrashlyticsReportingTree())
    }

    private class CrashlyticsReportingTree : Timber.DebugTree() {
        companion object {
            private const val TAG = "tag"
            private const val MESSAGE = "message"
            private const val PRIORITY = "priority"
        }

        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // VERBOSE and DEBUG records are dropped because their priority values are at or below
            // Log.DEBUG.
            if (priority <= Log.DEBUG)
                return

            // The keys are set on every forwarded record, so a later report carries the most
            // recent record's priority, tag and message.
            Crashlytics.setInt(PRIORITY, priority)
            Crashlytics.setString(TAG, tag)
            Crashlytics.setString(MESSAGE, message)

            // An ERROR or ASSERT record that has a throwable is reported as an exception. A WARN
            // or INFO record, or any record without a throwable, becomes a plain log line.
            if (t != null && priority > Log.WARN) Crashlytics.logException(t) else Crashlytics.log(priority, tag, message)
        }
    }
}
