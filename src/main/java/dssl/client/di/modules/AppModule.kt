/*
 * Supplies the application Context given at construction, a Settings built from that context, and
 * the shared MainDatabase, each as a singleton.
 */
package dssl.client.di.modules

import android.content.Context
import dagger.Module
import dagger.Provides
import dssl.client.db.MainDatabase
import dssl.client.restful.Settings
import javax.inject.Singleton

@Module
class AppModule(private val context: Context) {

    @Singleton
    @Provides
    fun provideContext() = context

    @Singleton
    @Provides
    fun provideSettings() = Settings(context)

    @Singleton
    @Provides
    fun provideDatabase(): MainDatabase = MainDatabase.getInstance()

}
