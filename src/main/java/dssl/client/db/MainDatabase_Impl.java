/*
 * Builds the SQLite schema behind MainDatabase on top of Room and hands out its data access
 * objects. createOpenHelper wraps a RoomOpenHelper delegate that creates the eight tables on first
 * open, turns on foreign keys and starts the invalidation tracker on each open, and checks after a
 * migration that every table matches the expected layout. clearAllTables empties every table in
 * one transaction and then compacts the file. Each DAO getter builds its implementation once, on
 * first call, under the database's own lock, so all callers share one instance per DAO.
 */
package dssl.client.db;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dssl.client.db.dao.CameraPlaceholdersDao;
import dssl.client.db.dao.CameraPlaceholdersDao_Impl;
import dssl.client.db.dao.ChannelsDao;
import dssl.client.db.dao.ChannelsDao_Impl;
import dssl.client.db.dao.CloudServerOfflineCapabilitiesDao;
import dssl.client.db.dao.CloudServerOfflineCapabilitiesDao_Impl;
import dssl.client.db.dao.CloudUsersDao;
import dssl.client.db.dao.CloudUsersDao_Impl;
import dssl.client.db.dao.PurchaseDao;
import dssl.client.db.dao.PurchaseDao_Impl;
import dssl.client.db.dao.ServersDao;
import dssl.client.db.dao.ServersDao_Impl;
import dssl.client.db.dao.TemplateChannelsDao;
import dssl.client.db.dao.TemplateChannelsDao_Impl;
import dssl.client.db.dao.TemplateDao;
import dssl.client.db.dao.TemplateDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete database: the schema text, the validation tables and the DAO getters all have to agree
 * with one another, so a column or index changed in one place must be changed in the other two and
 * the version number raised.
 */
@SuppressWarnings("unchecked")
public final class MainDatabase_Impl extends MainDatabase {
  /**
   * Each DAO field starts null and is set at most once by its getter; volatile lets the unlocked
   * first read in a getter see a fully built DAO published by another thread.
   */
  private volatile PurchaseDao _purchaseDao;

  private volatile CloudUsersDao _cloudUsersDao;

  private volatile ServersDao _serversDao;

  private volatile CameraPlaceholdersDao _cameraPlaceholdersDao;

  private volatile ChannelsDao _channelsDao;

  private volatile TemplateDao _templateDao;

  private volatile TemplateChannelsDao _templateChannelsDao;

  private volatile CloudServerOfflineCapabilitiesDao _cloudServerOfflineCapabilitiesDao;

  /**
   * Room calls this once while setting up the database; it only configures the helper, and the
   * schema callbacks below run later, when a connection is actually opened.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 6 passed to the delegate is the schema version; a file stored with a lower version goes
    // through migrations and then validateMigration, while a fresh file goes through
    // createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      // Runs only when no database file exists yet; the statements run in order, so a table comes
      // before any index on it and before any table whose foreign key points at it.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Purchases are keyed by order_id alone, so storing a second purchase with the same order
        // id collides with the first instead of adding a row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `unconfirmed_purchases` (`order_id` TEXT NOT NULL, `package_name` TEXT, `product_id` TEXT, `purchase_time` TEXT, `purchase_state` TEXT, `developer_payload` TEXT, `purchase_token` TEXT, PRIMARY KEY(`order_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cloud_users` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `username` TEXT NOT NULL)");
        // The unique index lets at most one row hold a given username; inserting a duplicate name
        // fails unless the DAO picks a conflict strategy.
        _db.execSQL("CREATE UNIQUE INDEX `index_cloud_users_username` ON `cloud_users` (`username`)");
        // The servers id has no AUTOINCREMENT, so the caller supplies it or SQLite assigns it from
        // the rowid; many columns are NOT NULL and an insert that leaves one empty is refused.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `servers` (`id` INTEGER NOT NULL, `server_guid` TEXT NOT NULL, `registrator_type` TEXT NOT NULL, `name` TEXT NOT NULL, `connection_name` TEXT NOT NULL, `address` TEXT NOT NULL, `sdk_port` INTEGER, `video_port` INTEGER, `user` TEXT NOT NULL, `password` TEXT NOT NULL, `fingerprint` TEXT, `server_connection_key` TEXT, `show_network_channels` INTEGER NOT NULL, `use_cloud_login` INTEGER NOT NULL, `is_enabled` INTEGER NOT NULL, `is_added` INTEGER NOT NULL, `last_view_time_stamp` INTEGER NOT NULL, `frequency_use` REAL NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE  INDEX `index_servers_server_guid_registrator_type` ON `servers` (`server_guid`, `registrator_type`)");
        // Uniqueness covers the address and port pair; because sdk_port may be NULL and SQLite
        // treats NULLs as distinct in a unique index, two rows with the same address and no port
        // are both accepted.
        _db.execSQL("CREATE UNIQUE INDEX `index_servers_address_sdk_port` ON `servers` (`address`, `sdk_port`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `camera_placeholders` (`guid` TEXT NOT NULL, `name` TEXT NOT NULL, `user` TEXT NOT NULL, PRIMARY KEY(`guid`))");
        // Each row ties one cloud user to one server; deleting either parent row removes the
        // matching rows here through ON DELETE CASCADE, provided foreign keys are on for the
        // connection.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cloud_server_offline_capabilities` (`cloud_user_id` INTEGER NOT NULL, `server_id` INTEGER NOT NULL, `serialized_trails` TEXT, `offline_password` TEXT, PRIMARY KEY(`cloud_user_id`, `server_id`), FOREIGN KEY(`cloud_user_id`) REFERENCES `cloud_users`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`server_id`) REFERENCES `servers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Only server_id gets its own index because cloud_user_id already leads the composite
        // primary key, so lookups and cascades on either parent column can use an index.
        _db.execSQL("CREATE  INDEX `index_cloud_server_offline_capabilities_server_id` ON `cloud_server_offline_capabilities` (`server_id`)");
        // A channel is identified by its guid together with server_guid, so the same guid may
        // appear once per server; server_guid has no foreign key, so removing a server leaves its
        // channels in place.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `channels` (`guid` TEXT NOT NULL, `name` TEXT NOT NULL, `origin` INTEGER NOT NULL, `have_mainstream` INTEGER NOT NULL, `have_substream` INTEGER NOT NULL, `codec` TEXT NOT NULL, `remote_name` TEXT NOT NULL, `parent_name` TEXT NOT NULL, `server_guid` TEXT NOT NULL, `remote_guid` TEXT NOT NULL, `ratio_type` TEXT NOT NULL, `ratio_value` REAL NOT NULL, `is_merged` INTEGER NOT NULL, `have_voice_comm` INTEGER NOT NULL, `is_removed` INTEGER NOT NULL, `resource_type` INTEGER NOT NULL, PRIMARY KEY(`guid`, `server_guid`))");
        _db.execSQL("CREATE  INDEX `index_channels_server_guid` ON `channels` (`server_guid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `templates` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `pattern` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Deleting a template cascades to its template_channels rows; channel_id carries no
        // foreign key, so the channel a row names is not required to exist.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `template_channels` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `template_id` INTEGER NOT NULL, `channel_id` TEXT NOT NULL, `position` TEXT NOT NULL, FOREIGN KEY(`template_id`) REFERENCES `templates`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Room keeps its schema identity in this table, which stays out of dropAllTables and
        // clearAllTables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps the table to a single row holding the hash
        // that is compared with the hash handed to RoomOpenHelper when the database opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e9d05394d59bed319dc10cbb0dc9342a\")");
      }

      // Used when Room rebuilds the schema destructively instead of migrating; it drops the eight
      // data tables, and Room then calls createAllTables to recreate them.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `unconfirmed_purchases`");
        _db.execSQL("DROP TABLE IF EXISTS `cloud_users`");
        _db.execSQL("DROP TABLE IF EXISTS `servers`");
        _db.execSQL("DROP TABLE IF EXISTS `camera_placeholders`");
        _db.execSQL("DROP TABLE IF EXISTS `cloud_server_offline_capabilities`");
        _db.execSQL("DROP TABLE IF EXISTS `channels`");
        _db.execSQL("DROP TABLE IF EXISTS `templates`");
        _db.execSQL("DROP TABLE IF EXISTS `template_channels`");
      }

      // Passes the creation event to every callback registered on the database builder, in the
      // order they were added; with no callbacks the list is null and nothing runs.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after create or migrate, and before any query from a DAO.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Storing the connection first means the tracker and the callbacks below already see the
        // open database.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracker's bookkeeping on this connection so it can report which of the eight
        // tables changed.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Before migrations run, Room removes the triggers it keeps for full-text tables so that
      // migration steps can alter tables freely.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing needs to happen after migration here; the schema check is done separately in
      // validateMigration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Runs after migrations: for each table, in turn, it builds the expected TableInfo and
      // compares it with what TableInfo.read finds on disk, throwing on the first mismatch with
      // both layouts in the message.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsUnconfirmedPurchases = new HashMap<String, TableInfo.Column>(7);
        // Column arguments are name, type affinity, NOT NULL flag and position in the primary key,
        // where 0 means not part of it; order_id is the sole key column, so its position is 1.
        _columnsUnconfirmedPurchases.put("order_id", new TableInfo.Column("order_id", "TEXT", true, 1));
        _columnsUnconfirmedPurchases.put("package_name", new TableInfo.Column("package_name", "TEXT", false, 0));
        _columnsUnconfirmedPurchases.put("product_id", new TableInfo.Column("product_id", "TEXT", false, 0));
        _columnsUnconfirmedPurchases.put("purchase_time", new TableInfo.Column("purchase_time", "TEXT", false, 0));
        _columnsUnconfirmedPurchases.put("purchase_state", new TableInfo.Column("purchase_state", "TEXT", false, 0));
        _columnsUnconfirmedPurchases.put("developer_payload", new TableInfo.Column("developer_payload", "TEXT", false, 0));
        _columnsUnconfirmedPurchases.put("purchase_token", new TableInfo.Column("purchase_token", "TEXT", false, 0));
        // A table with no foreign keys or indices still needs empty sets, because an empty set
        // compares equal only to a table read back with none.
        final HashSet<TableInfo.ForeignKey> _foreignKeysUnconfirmedPurchases = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUnconfirmedPurchases = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUnconfirmedPurchases = new TableInfo("unconfirmed_purchases", _columnsUnconfirmedPurchases, _foreignKeysUnconfirmedPurchases, _indicesUnconfirmedPurchases);
        final TableInfo _existingUnconfirmedPurchases = TableInfo.read(_db, "unconfirmed_purchases");
        // equals compares columns, foreign keys and indices as a whole, so one extra index or a
        // changed NOT NULL flag on disk is enough to fail the migration.
        if (!_infoUnconfirmedPurchases.equals(_existingUnconfirmedPurchases)) {
          throw new IllegalStateException("Migration didn't properly handle unconfirmed_purchases(dssl.client.billing.Purchase).\n"
                  + " Expected:\n" + _infoUnconfirmedPurchases + "\n"
                  + " Found:\n" + _existingUnconfirmedPurchases);
        }
        final HashMap<String, TableInfo.Column> _columnsCloudUsers = new HashMap<String, TableInfo.Column>(2);
        _columnsCloudUsers.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsCloudUsers.put("username", new TableInfo.Column("username", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCloudUsers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCloudUsers = new HashSet<TableInfo.Index>(1);
        // The true flag marks the index as unique; a migration that created a plain index with the
        // same name and column would fail this check.
        _indicesCloudUsers.add(new TableInfo.Index("index_cloud_users_username", true, Arrays.asList("username")));
        final TableInfo _infoCloudUsers = new TableInfo("cloud_users", _columnsCloudUsers, _foreignKeysCloudUsers, _indicesCloudUsers);
        final TableInfo _existingCloudUsers = TableInfo.read(_db, "cloud_users");
        if (!_infoCloudUsers.equals(_existingCloudUsers)) {
          throw new IllegalStateException("Migration didn't properly handle cloud_users(dssl.client.db.entity.CloudUserEntity).\n"
                  + " Expected:\n" + _infoCloudUsers + "\n"
                  + " Found:\n" + _existingCloudUsers);
        }
        // All 18 columns of the CREATE statement for servers must appear here, each with the same
        // nullability, or the comparison fails.
        final HashMap<String, TableInfo.Column> _columnsServers = new HashMap<String, TableInfo.Column>(18);
        _columnsServers.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsServers.put("server_guid", new TableInfo.Column("server_guid", "TEXT", true, 0));
        _columnsServers.put("registrator_type", new TableInfo.Column("registrator_type", "TEXT", true, 0));
        _columnsServers.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsServers.put("connection_name", new TableInfo.Column("connection_name", "TEXT", true, 0));
        _columnsServers.put("address", new TableInfo.Column("address", "TEXT", true, 0));
        // sdk_port and video_port are the only integer columns of servers allowed to be NULL,
        // matching the CREATE statement.
        _columnsServers.put("sdk_port", new TableInfo.Column("sdk_port", "INTEGER", false, 0));
        _columnsServers.put("video_port", new TableInfo.Column("video_port", "INTEGER", false, 0));
        _columnsServers.put("user", new TableInfo.Column("user", "TEXT", true, 0));
        _columnsServers.put("password", new TableInfo.Column("password", "TEXT", true, 0));
        _columnsServers.put("fingerprint", new TableInfo.Column("fingerprint", "TEXT", false, 0));
        _columnsServers.put("server_connection_key", new TableInfo.Column("server_connection_key", "TEXT", false, 0));
        _columnsServers.put("show_network_channels", new TableInfo.Column("show_network_channels", "INTEGER", true, 0));
        _columnsServers.put("use_cloud_login", new TableInfo.Column("use_cloud_login", "INTEGER", true, 0));
        _columnsServers.put("is_enabled", new TableInfo.Column("is_enabled", "INTEGER", true, 0));
        _columnsServers.put("is_added", new TableInfo.Column("is_added", "INTEGER", true, 0));
        _columnsServers.put("last_view_time_stamp", new TableInfo.Column("last_view_time_stamp", "INTEGER", true, 0));
        _columnsServers.put("frequency_use", new TableInfo.Column("frequency_use", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesServers = new HashSet<TableInfo.Index>(2);
        // The first index is non-unique and covers two columns in this order; the second is the
        // unique address and port index.
        _indicesServers.add(new TableInfo.Index("index_servers_server_guid_registrator_type", false, Arrays.asList("server_guid", "registrator_type")));
        _indicesServers.add(new TableInfo.Index("index_servers_address_sdk_port", true, Arrays.asList("address", "sdk_port")));
        final TableInfo _infoServers = new TableInfo("servers", _columnsServers, _foreignKeysServers, _indicesServers);
        final TableInfo _existingServers = TableInfo.read(_db, "servers");
        if (!_infoServers.equals(_existingServers)) {
          throw new IllegalStateException("Migration didn't properly handle servers(dssl.client.db.entity.ServerEntity).\n"
                  + " Expected:\n" + _infoServers + "\n"
                  + " Found:\n" + _existingServers);
        }
        final HashMap<String, TableInfo.Column> _columnsCameraPlaceholders = new HashMap<String, TableInfo.Column>(3);
        _columnsCameraPlaceholders.put("guid", new TableInfo.Column("guid", "TEXT", true, 1));
        _columnsCameraPlaceholders.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsCameraPlaceholders.put("user", new TableInfo.Column("user", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCameraPlaceholders = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCameraPlaceholders = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCameraPlaceholders = new TableInfo("camera_placeholders", _columnsCameraPlaceholders, _foreignKeysCameraPlaceholders, _indicesCameraPlaceholders);
        final TableInfo _existingCameraPlaceholders = TableInfo.read(_db, "camera_placeholders");
        if (!_infoCameraPlaceholders.equals(_existingCameraPlaceholders)) {
          throw new IllegalStateException("Migration didn't properly handle camera_placeholders(dssl.client.db.entity.CameraPlaceholderModel).\n"
                  + " Expected:\n" + _infoCameraPlaceholders + "\n"
                  + " Found:\n" + _existingCameraPlaceholders);
        }
        final HashMap<String, TableInfo.Column> _columnsCloudServerOfflineCapabilities = new HashMap<String, TableInfo.Column>(4);
        // Positions 1 and 2 follow the column order of PRIMARY KEY(cloud_user_id, server_id);
        // swapping them would describe a different key and fail validation.
        _columnsCloudServerOfflineCapabilities.put("cloud_user_id", new TableInfo.Column("cloud_user_id", "INTEGER", true, 1));
        _columnsCloudServerOfflineCapabilities.put("server_id", new TableInfo.Column("server_id", "INTEGER", true, 2));
        _columnsCloudServerOfflineCapabilities.put("serialized_trails", new TableInfo.Column("serialized_trails", "TEXT", false, 0));
        _columnsCloudServerOfflineCapabilities.put("offline_password", new TableInfo.Column("offline_password", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCloudServerOfflineCapabilities = new HashSet<TableInfo.ForeignKey>(2);
        // ForeignKey arguments are the referenced table, the ON DELETE action, the ON UPDATE
        // action, the local columns and the referenced columns, here cascading on delete and doing
        // nothing on update.
        _foreignKeysCloudServerOfflineCapabilities.add(new TableInfo.ForeignKey("cloud_users", "CASCADE", "NO ACTION", Arrays.asList("cloud_user_id"), Arrays.asList("id")));
        _foreignKeysCloudServerOfflineCapabilities.add(new TableInfo.ForeignKey("servers", "CASCADE", "NO ACTION", Arrays.asList("server_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesCloudServerOfflineCapabilities = new HashSet<TableInfo.Index>(1);
        _indicesCloudServerOfflineCapabilities.add(new TableInfo.Index("index_cloud_server_offline_capabilities_server_id", false, Arrays.asList("server_id")));
        final TableInfo _infoCloudServerOfflineCapabilities = new TableInfo("cloud_server_offline_capabilities", _columnsCloudServerOfflineCapabilities, _foreignKeysCloudServerOfflineCapabilities, _indicesCloudServerOfflineCapabilities);
        final TableInfo _existingCloudServerOfflineCapabilities = TableInfo.read(_db, "cloud_server_offline_capabilities");
        if (!_infoCloudServerOfflineCapabilities.equals(_existingCloudServerOfflineCapabilities)) {
          throw new IllegalStateException("Migration didn't properly handle cloud_server_offline_capabilities(dssl.client.db.entity.CloudServerOfflineCapabilityEntity).\n"
                  + " Expected:\n" + _infoCloudServerOfflineCapabilities + "\n"
                  + " Found:\n" + _existingCloudServerOfflineCapabilities);
        }
        final HashMap<String, TableInfo.Column> _columnsChannels = new HashMap<String, TableInfo.Column>(16);
        _columnsChannels.put("guid", new TableInfo.Column("guid", "TEXT", true, 1));
        _columnsChannels.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsChannels.put("origin", new TableInfo.Column("origin", "INTEGER", true, 0));
        _columnsChannels.put("have_mainstream", new TableInfo.Column("have_mainstream", "INTEGER", true, 0));
        _columnsChannels.put("have_substream", new TableInfo.Column("have_substream", "INTEGER", true, 0));
        _columnsChannels.put("codec", new TableInfo.Column("codec", "TEXT", true, 0));
        _columnsChannels.put("remote_name", new TableInfo.Column("remote_name", "TEXT", true, 0));
        _columnsChannels.put("parent_name", new TableInfo.Column("parent_name", "TEXT", true, 0));
        // server_guid is the second primary key column of channels, after guid at position 1.
        _columnsChannels.put("server_guid", new TableInfo.Column("server_guid", "TEXT", true, 2));
        _columnsChannels.put("remote_guid", new TableInfo.Column("remote_guid", "TEXT", true, 0));
        _columnsChannels.put("ratio_type", new TableInfo.Column("ratio_type", "TEXT", true, 0));
        _columnsChannels.put("ratio_value", new TableInfo.Column("ratio_value", "REAL", true, 0));
        _columnsChannels.put("is_merged", new TableInfo.Column("is_merged", "INTEGER", true, 0));
        _columnsChannels.put("have_voice_comm", new TableInfo.Column("have_voice_comm", "INTEGER", true, 0));
        _columnsChannels.put("is_removed", new TableInfo.Column("is_removed", "INTEGER", true, 0));
        _columnsChannels.put("resource_type", new TableInfo.Column("resource_type", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannels = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChannels = new HashSet<TableInfo.Index>(1);
        _indicesChannels.add(new TableInfo.Index("index_channels_server_guid", false, Arrays.asList("server_guid")));
        final TableInfo _infoChannels = new TableInfo("channels", _columnsChannels, _foreignKeysChannels, _indicesChannels);
        final TableInfo _existingChannels = TableInfo.read(_db, "channels");
        if (!_infoChannels.equals(_existingChannels)) {
          throw new IllegalStateException("Migration didn't properly handle channels(dssl.client.db.entity.ChannelModel).\n"
                  + " Expected:\n" + _infoChannels + "\n"
                  + " Found:\n" + _existingChannels);
        }
        final HashMap<String, TableInfo.Column> _columnsTemplates = new HashMap<String, TableInfo.Column>(3);
        _columnsTemplates.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTemplates.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsTemplates.put("pattern", new TableInfo.Column("pattern", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTemplates = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTemplates = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTemplates = new TableInfo("templates", _columnsTemplates, _foreignKeysTemplates, _indicesTemplates);
        final TableInfo _existingTemplates = TableInfo.read(_db, "templates");
        if (!_infoTemplates.equals(_existingTemplates)) {
          throw new IllegalStateException("Migration didn't properly handle templates(dssl.client.db.entity.TemplateModel).\n"
                  + " Expected:\n" + _infoTemplates + "\n"
                  + " Found:\n" + _existingTemplates);
        }
        // Even with AUTOINCREMENT, id is described as a plain INTEGER primary key column; the
        // sqlite_sequence table that AUTOINCREMENT uses is not part of this check.
        final HashMap<String, TableInfo.Column> _columnsTemplateChannels = new HashMap<String, TableInfo.Column>(4);
        _columnsTemplateChannels.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTemplateChannels.put("template_id", new TableInfo.Column("template_id", "INTEGER", true, 0));
        _columnsTemplateChannels.put("channel_id", new TableInfo.Column("channel_id", "TEXT", true, 0));
        _columnsTemplateChannels.put("position", new TableInfo.Column("position", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTemplateChannels = new HashSet<TableInfo.ForeignKey>(1);
        // The single foreign key from template_channels matches the cascading reference to
        // templates in createAllTables.
        _foreignKeysTemplateChannels.add(new TableInfo.ForeignKey("templates", "CASCADE", "NO ACTION", Arrays.asList("template_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTemplateChannels = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTemplateChannels = new TableInfo("template_channels", _columnsTemplateChannels, _foreignKeysTemplateChannels, _indicesTemplateChannels);
        final TableInfo _existingTemplateChannels = TableInfo.read(_db, "template_channels");
        if (!_infoTemplateChannels.equals(_existingTemplateChannels)) {
          throw new IllegalStateException("Migration didn't properly handle template_channels(dssl.client.db.entity.TemplateChannelsModel).\n"
                  + " Expected:\n" + _infoTemplateChannels + "\n"
                  + " Found:\n" + _existingTemplateChannels);
        }
      }
    }, "e9d05394d59bed319dc10cbb0dc9342a", "0136635c871922bd53bc8989fd58db5b");
    // The helper configuration carries the app context, the file name from the builder and the
    // callback above, which is how the schema code gets attached to the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the builder decides which SQLite helper is used; the database itself is
    // opened later, on first access, not by this call.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * All eight data tables are tracked; the two maps are empty because the schema has no full-text
   * shadow tables and no views.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "unconfirmed_purchases","cloud_users","servers","camera_placeholders","cloud_server_offline_capabilities","channels","templates","template_channels");
  }

  /**
   * Deletes every row in all eight tables while keeping the schema and the Room identity table.
   */
  @Override
  public void clearAllTables() {
    // Fails at once on the main thread, because deleting and vacuuming can take long enough to
    // block the UI.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // From Lollipop on, foreign key checks can be deferred inside the transaction; on older
    // versions they have to be switched off for the connection.
    final boolean _supportsDeferredForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferredForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferredForeignKeys) {
        // Deferring moves foreign key checks to commit, so the order of the DELETE statements
        // below cannot fail a check halfway; for example cloud_users is emptied before
        // cloud_server_offline_capabilities.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `unconfirmed_purchases`");
      _db.execSQL("DELETE FROM `cloud_users`");
      _db.execSQL("DELETE FROM `servers`");
      _db.execSQL("DELETE FROM `camera_placeholders`");
      _db.execSQL("DELETE FROM `cloud_server_offline_capabilities`");
      _db.execSQL("DELETE FROM `channels`");
      _db.execSQL("DELETE FROM `templates`");
      _db.execSQL("DELETE FROM `template_channels`");
      // Only marked successful when all eight deletes have run; an exception before this makes
      // endTransaction roll back, leaving every table as it was.
      super.setTransactionSuccessful();
    } finally {
      // Ending the transaction in finally means a failed delete still releases the transaction,
      // and the cleanup below runs either way.
      super.endTransaction();
      if (!_supportsDeferredForeignKeys) {
        // On older versions foreign keys are switched back on even after a failure, since other
        // queries on this connection depend on the cascades.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full checkpoint copies the write-ahead log into the main file; the cursor it returns is
      // closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller is already inside
      // an outer one, leaving the file uncompacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked locking: the first read needs no lock once the DAO exists, and the check
   * repeated under the lock keeps two threads from building two instances.
   */
  @Override
  public PurchaseDao getPurchaseDao() {
    if (_purchaseDao != null) {
      return _purchaseDao;
    } else {
      // Every DAO getter locks the same object, the database itself, so first calls to different
      // getters wait for one another only briefly.
      synchronized(this) {
        if(_purchaseDao == null) {
          // The DAO receives this database and runs its queries through it, so it shares the
          // connection, transactions and invalidation tracker set up above.
          _purchaseDao = new PurchaseDao_Impl(this);
        }
        return _purchaseDao;
      }
    }
  }

  /**
   * Same lazy pattern as getPurchaseDao, for the DAO over cloud_users.
   */
  @Override
  public CloudUsersDao getCloudUsersDao() {
    if (_cloudUsersDao != null) {
      return _cloudUsersDao;
    } else {
      synchronized(this) {
        if(_cloudUsersDao == null) {
          _cloudUsersDao = new CloudUsersDao_Impl(this);
        }
        return _cloudUsersDao;
      }
    }
  }

  /**
   * Same lazy pattern, for the DAO over servers.
   */
  @Override
  public ServersDao getServersDao() {
    if (_serversDao != null) {
      return _serversDao;
    } else {
      synchronized(this) {
        if(_serversDao == null) {
          _serversDao = new ServersDao_Impl(this);
        }
        return _serversDao;
      }
    }
  }

  /**
   * The getter name says cameras, but it returns the DAO over camera_placeholders.
   */
  @Override
  public CameraPlaceholdersDao getCamerasDao() {
    if (_cameraPlaceholdersDao != null) {
      return _cameraPlaceholdersDao;
    } else {
      synchronized(this) {
        if(_cameraPlaceholdersDao == null) {
          _cameraPlaceholdersDao = new CameraPlaceholdersDao_Impl(this);
        }
        return _cameraPlaceholdersDao;
      }
    }
  }

  /**
   * Same lazy pattern, for the DAO over channels.
   */
  @Override
  public ChannelsDao getChannelsDao() {
    if (_channelsDao != null) {
      return _channelsDao;
    } else {
      synchronized(this) {
        if(_channelsDao == null) {
          _channelsDao = new ChannelsDao_Impl(this);
        }
        return _channelsDao;
      }
    }
  }

  /**
   * Same lazy pattern, for the DAO over templates.
   */
  @Override
  public TemplateDao getTemplateDao() {
    if (_templateDao != null) {
      return _templateDao;
    } else {
      synchronized(this) {
        if(_templateDao == null) {
          _templateDao = new TemplateDao_Impl(this);
        }
        return _templateDao;
      }
    }
  }

  /**
   * Same lazy pattern, for the DAO over template_channels.
   */
  @Override
  public TemplateChannelsDao getTemplateChannelsDao() {
    if (_templateChannelsDao != null) {
      return _templateChannelsDao;
    } else {
      synchronized(this) {
        if(_templateChannelsDao == null) {
          _templateChannelsDao = new TemplateChannelsDao_Impl(this);
        }
        return _templateChannelsDao;
      }
    }
  }

  /**
   * Same lazy pattern, for the DAO over cloud_server_offline_capabilities, whose rows disappear
   * with their cloud user or server through the cascades.
   */
  @Override
  public CloudServerOfflineCapabilitiesDao getCloudServerOfflineCapabilitiesDao() {
    if (_cloudServerOfflineCapabilitiesDao != null) {
      return _cloudServerOfflineCapabilitiesDao;
    } else {
      synchronized(this) {
        if(_cloudServerOfflineCapabilitiesDao == null) {
          _cloudServerOfflineCapabilitiesDao = new CloudServerOfflineCapabilitiesDao_Impl(this);
        }
        return _cloudServerOfflineCapabilitiesDao;
      }
    }
  }
}
