/*
 * Creates the singleton Cloud from the application Context and the shared Connection from
 * ConnectionModule, so every user of Cloud goes through one Connection.
 */
package dssl.client.di.modules

import android.content.Context
import dagger.Module
import dagger.Provides
import dssl.client.network.Connection
import dssl.client.restful.Cloud
import javax.inject.Singleton

@Module
class CloudModule {

    @Singleton
    @Provides
    fun provideCloud(context: Context, connection: Connection): Cloud {
        return Cloud(context, connection)
    }

}
