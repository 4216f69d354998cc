/*
 * Room database at schema version 6 holding purchases, cloud users, servers, camera placeholders,
 * offline capabilities, channels and templates, stored in the file trassir.db. getInstance builds
 * one process-wide instance lazily under a lock, using the context from the app component, and
 * registers every migration so Room can chain them from the installed version up to 6.
 * MIGRATION_1_3 gives a direct route from version 1 that never creates the trails table, and both
 * routes into version 3 share createCloudServerTables. The raw SQL in each migration must produce
 * the tables Room's entity definitions expect. The abstract DAO getters are implemented by Room's
 * generated subclass.
 */
package dssl.client.db;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import dssl.client.TrassirApp;
import dssl.client.billing.Purchase;
import dssl.client.db.dao.CameraPlaceholdersDao;
import dssl.client.db.dao.ChannelsDao;
import dssl.client.db.dao.CloudServerOfflineCapabilitiesDao;
import dssl.client.db.dao.CloudUsersDao;
import dssl.client.db.dao.PurchaseDao;
import dssl.client.db.dao.ServersDao;
import dssl.client.db.dao.TemplateChannelsDao;
import dssl.client.db.dao.TemplateDao;
import dssl.client.db.entity.CameraPlaceholderModel;
import dssl.client.db.entity.ChannelModel;
import dssl.client.db.entity.CloudServerOfflineCapabilityEntity;
import dssl.client.db.entity.CloudUserEntity;
import dssl.client.db.entity.ServerEntity;
import dssl.client.db.entity.TemplateChannelsModel;
import dssl.client.db.entity.TemplateModel;

@Database(entities = {Purchase.class, CloudUserEntity.class, ServerEntity.class, CameraPlaceholderModel.class,
        CloudServerOfflineCapabilityEntity.class, ChannelModel.class, TemplateModel.class, TemplateChannelsModel.class}, version = 6, exportSchema = false)

public abstract class MainDatabase extends RoomDatabase {

    // Dedicated lock object guarding creation of sInstance.
    private static final Object sInstanceMutex = new Object();
    private static MainDatabase sInstance;

    // The first call creates the database, and later calls return the same object. The app
    // component must already be available, because its context is read on that first call.
    public static MainDatabase getInstance() {
        synchronized (sInstanceMutex) {
            // The null check sits inside the lock, so threads calling at the same time still build
            // the database once.
            if (sInstance == null) {
                sInstance = Room.databaseBuilder(TrassirApp.getAppComponent().provideContext(),
                        MainDatabase.class, "trassir.db")
                        .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_1_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6).build();
            }
            return sInstance;
        }
    }

    @VisibleForTesting
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Version 2 only adds the trails table, keyed by server guid.
            database.execSQL("CREATE TABLE `trails` (`server_guid` TEXT NOT NULL, `trail` TEXT NOT NULL, `account` TEXT, PRIMARY KEY(`server_guid`))");
        }
    };

    @VisibleForTesting
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Drops the version-2 trails table, then creates the same cloud tables as the 1-to-3
            // route, so both paths reach an identical version-3 schema.
            database.execSQL("DROP TABLE `trails`");

            createCloudServerTables(database);
        }
    };

    @VisibleForTesting
    static final Migration MIGRATION_1_3 = new Migration(1, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Version 1 never had trails, so only the cloud tables are created.
            createCloudServerTables(database);
        }
    };

    @VisibleForTesting
    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // The index that was unique at version 3 is rebuilt non-unique under the same name.
            // The pair of address and sdk_port becomes the unique key for servers instead.
            database.execSQL("DROP INDEX `index_servers_server_guid_registrator_type`");
            database.execSQL("CREATE INDEX `index_servers_server_guid_registrator_type` ON `servers` (`server_guid`, `registrator_type`)");
            database.execSQL("CREATE UNIQUE INDEX `index_servers_address_sdk_port` ON `servers` (`address`, `sdk_port`)");
            database.execSQL("CREATE INDEX `index_cloud_server_offline_capabilities_server_id` ON `cloud_server_offline_capabilities` (`server_id`)");

            // Channels are keyed by guid plus server guid, so the same channel guid can appear
            // under several servers.
            database.execSQL("CREATE TABLE `channels` (`guid` TEXT NOT NULL, `name` TEXT NOT NULL, `have_mainstream` INTEGER NOT NULL, `have_substream` INTEGER NOT NULL, `codec` TEXT NOT NULL, `remote_name` TEXT NOT NULL, `remote_guid` TEXT NOT NULL, `server_guid` TEXT NOT NULL, `ratio_type` TEXT NOT NULL, `ratio_value` REAL NOT NULL, `is_merged` INTEGER NOT NULL, `have_voice_comm` INTEGER NOT NULL, `is_removed` INTEGER NOT NULL, `resource_type` INTEGER NOT NULL, PRIMARY KEY(`guid`, `server_guid`))");
            database.execSQL("CREATE INDEX `index_channels_server_guid` ON `channels` (`server_guid`)");
            database.execSQL("CREATE TABLE `templates` (`id` INTEGER PRIMARY KEY NOT NULL, `name` TEXT NOT NULL,`pattern` TEXT NOT NULL)");
            // Template channel rows are deleted along with their template through the cascading
            // foreign key.
            database.execSQL("CREATE TABLE `template_channels` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `template_id` INTEGER NOT NULL, `channel_id` TEXT NOT NULL, `position` TEXT NOT NULL, FOREIGN KEY(`template_id`) REFERENCES `templates`(`id`) ON DELETE CASCADE)");
        }
    };

    @VisibleForTesting
    static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Channels is rebuilt with an origin column by creating a new table, copying the rows,
            // dropping the old table and renaming, which keeps existing rows.
            database.execSQL("CREATE TABLE `new_channels` (`guid` TEXT NOT NULL, `name` TEXT NOT NULL, `origin` INTEGER NOT NULL, " +
                    "`have_mainstream` INTEGER NOT NULL, `have_substream` INTEGER NOT NULL, `codec` TEXT NOT NULL, `remote_name` TEXT NOT NULL, `remote_guid` TEXT NOT NULL, " +
                    "`server_guid` TEXT NOT NULL, `ratio_type` TEXT NOT NULL, `ratio_value` REAL NOT NULL, `is_merged` INTEGER NOT NULL, `have_voice_comm` INTEGER NOT NULL, " +
                    "`is_removed` INTEGER NOT NULL, `resource_type` INTEGER NOT NULL, PRIMARY KEY(`guid`, `server_guid`))");
            // The INSERT names no columns, so the select list must follow new_channels' column
            // order. Existing rows get origin 0.
            database.execSQL("INSERT INTO `new_channels` SELECT `guid`, `name`, 0, `have_mainstream`, `have_substream`, `codec`, " +
                    "`remote_name`, `remote_guid`, `server_guid`, `ratio_type`, `ratio_value`, `is_merged`, `have_voice_comm`, `is_removed`, `resource_type` FROM `channels`");
            database.execSQL("DROP TABLE `channels`");
            database.execSQL("ALTER TABLE `new_channels` RENAME TO `channels`");
            // Dropping the old table removed its index, so the index is created again on the
            // renamed table.
            database.execSQL("CREATE INDEX `index_channels_server_guid` ON `channels` (`server_guid`)");

            database.execSQL("CREATE TABLE `camera_placeholders` (`guid` TEXT PRIMARY KEY NOT NULL, `name` TEXT NOT NULL, `user` TEXT NOT NULL)");

            // The defaults let these NOT NULL columns be added to existing server rows, which get
            // 0 and 0.0.
            database.execSQL("ALTER TABLE `servers` ADD COLUMN `last_view_time_stamp` INTEGER DEFAULT 0 NOT NULL");
            database.execSQL("ALTER TABLE `servers` ADD COLUMN `frequency_use` REAL DEFAULT 0.0 NOT NULL");
        }
    };

    @VisibleForTesting
    static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Rows are not carried over: channels starts empty at version 6, with the added
            // parent_name column.
            database.execSQL("DROP TABLE `channels`");
            database.execSQL("CREATE TABLE `channels` (`guid` TEXT NOT NULL, `name` TEXT NOT NULL, `origin` INTEGER NOT NULL, " +
                    "`have_mainstream` INTEGER NOT NULL, `have_substream` INTEGER NOT NULL, `codec` TEXT NOT NULL, `remote_name` TEXT NOT NULL, " +
                    "`parent_name` TEXT NOT NULL, `remote_guid` TEXT NOT NULL, " +
                    "`server_guid` TEXT NOT NULL, `ratio_type` TEXT NOT NULL, `ratio_value` REAL NOT NULL, `is_merged` INTEGER NOT NULL, `have_voice_comm` INTEGER NOT NULL, " +
                    "`is_removed` INTEGER NOT NULL, `resource_type` INTEGER NOT NULL, PRIMARY KEY(`guid`, `server_guid`))");
            // Created again because dropping the table removed its index.
            database.execSQL("CREATE INDEX `index_channels_server_guid` ON `channels` (`server_guid`)");
        }
    };

    // Creates the cloud user, server and offline capability tables as they stood at version 3. It
    // is called once by each migration that ends at version 3.
    private static void createCloudServerTables(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE `cloud_users` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `username` TEXT NOT NULL)");
        // The unique username index allows each cloud user name only once.
        database.execSQL("CREATE UNIQUE INDEX `index_cloud_users_username` ON `cloud_users` (`username`)");
        database.execSQL("CREATE TABLE `servers` (`id` INTEGER PRIMARY KEY NOT NULL, `server_guid` TEXT NOT NULL, `registrator_type` TEXT NOT NULL, " +
                "`name` TEXT NOT NULL, `connection_name` TEXT NOT NULL, `address` TEXT NOT NULL, `sdk_port` INTEGER, " +
                "`video_port` INTEGER, `user` TEXT NOT NULL, `password` TEXT NOT NULL, " +
                "`fingerprint` TEXT, `server_connection_key` TEXT, `show_network_channels` INTEGER NOT NULL, `use_cloud_login` INTEGER NOT NULL, " +
                "`is_enabled` INTEGER NOT NULL, `is_added` INTEGER NOT NULL)");
        // This index is unique at version 3; MIGRATION_3_4 replaces it with a non-unique index of
        // the same name.
        database.execSQL("CREATE UNIQUE INDEX `index_servers_server_guid_registrator_type` ON `servers` (`server_guid`, `registrator_type`)");
        // Rows are keyed by the pair of cloud user and server, and are declared to cascade-delete
        // with either parent row.
        database.execSQL("CREATE TABLE `cloud_server_offline_capabilities` (`cloud_user_id` INTEGER NOT NULL, `server_id` INTEGER NOT NULL, `serialized_trails` TEXT, " +
                "`offline_password` TEXT, PRIMARY KEY(`cloud_user_id`, `server_id`), " +
                "FOREIGN KEY(`cloud_user_id`) REFERENCES `cloud_users`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE, " +
                "FOREIGN KEY(`server_id`) REFERENCES `servers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)");
    }

    public abstract PurchaseDao getPurchaseDao();
    public abstract CloudUsersDao getCloudUsersDao();
    public abstract ServersDao getServersDao();
    public abstract CloudServerOfflineCapabilitiesDao getCloudServerOfflineCapabilitiesDao();
    public abstract CameraPlaceholdersDao getCamerasDao();
    public abstract ChannelsDao getChannelsDao();
    public abstract TemplateDao getTemplateDao();
    public abstract TemplateChannelsDao getTemplateChannelsDao();
}
