/*
 * Provides the shared Connection and the CloudConnectionManager, which is built from a size read
 * from an integer resource, the server repository and the Cloud.
 */
package dssl.client.di.modules

import android.content.Context
import dagger.Module
import dagger.Provides
import dssl.client.R
import dssl.client.data.ServerRepository
import dssl.client.network.Connection
import dssl.client.restful.Cloud
import dssl.client.util.CloudConnectionManager
import javax.inject.Singleton

@Module(includes = [RepositoryModule::class])
class ConnectionModule {

    @Provides
    @Singleton
    fun provideConnection(): Connection {
        val connection = Connection()
        connection.trustAllTrassirHosts()
        return connection
    }


    /**
     * This is the only unqualified Int binding in these modules, so Dagger passes this resource
     * value to the size parameter of provideCCM. A second unqualified Int provider would clash
     * with it.
     */
    @Provides
    @Singleton
    fun provideCloudConnectionsSize(context: Context): Int {
        return context.resources.getInteger(R.integer.cloud_connection_size)
    }

    @Provides
    @Singleton
    fun provideCCM(size: Int,
                   serverRepository: ServerRepository,
                   cloud: Cloud): CloudConnectionManager {
        return CloudConnectionManager(size, serverRepository, cloud)
    }

}
