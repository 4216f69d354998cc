/*
 * Builds both repositories from DAOs of the single MainDatabase. The server repository gets cloud
 * users, servers, channels and offline capabilities, and the template repository gets templates
 * and their channel rows.
 */
package dssl.client.di.modules

import dagger.Module
import dagger.Provides
import dssl.client.data.ServerRepository
import dssl.client.data.TemplateRepository
import dssl.client.db.MainDatabase
import javax.inject.Singleton

@Module
class RepositoryModule {

    @Provides
    @Singleton
    fun provideServerRepository(db: MainDatabase): ServerRepository {
        return ServerRepository(db.getCloudUsersDao(), db.getServersDao(),
                db.getChannelsDao(),
                db.getCloudServerOfflineCapabilitiesDao())
    }

    @Provides
    @Singleton
    fun provideTemplateRepository(db: MainDatabase): TemplateRepository {
        return TemplateRepository(db.getTemplateDao(), db.getTemplateChannelsDao())
    }

}
