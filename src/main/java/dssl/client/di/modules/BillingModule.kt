/*
 * Builds the single BillingManager from the Cloud binding, so billing works through the same Cloud
 * instance as the rest of the graph.
 */
package dssl.client.di.modules

import dagger.Module
import dagger.Provides
import dssl.client.billing.BillingManager
import dssl.client.restful.Cloud
import javax.inject.Singleton

@Module
class BillingModule {

    @Provides
    @Singleton
    fun provideBillingManager(cloud: Cloud): BillingManager {
        return BillingManager(cloud)
    }

}
