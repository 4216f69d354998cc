/*
 * Stores, reads and watches server records in a SQLite table through Room. On write, each
 * ServerEntity becomes eighteen bound columns; on read, __readServer turns a cursor row back into
 * an entity. The constructor prepares one adapter or shared statement per write operation against
 * the database it is given. Write methods then acquire the statement, bind arguments, run it
 * inside a transaction and release it. Read methods bind a pooled query up front and defer running
 * it to RxJava. Removing a server from the added set and pruning unused local servers work
 * together, because the prune only deletes rows whose is_added flag is already 0.
 */
package dssl.client.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dssl.client.db.data.ServerStatistics;
import dssl.client.db.entity.ServerEntity;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for the servers table, keyed by id, with the embedded statistics columns. Every write
 * runs in its own transaction; the Flowables re-run their query when a table they read changes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ServersDao_Impl implements ServersDao {
  // The database every adapter and statement below is tied to; all transactions in this class
  // begin and end on it.
  private final RoomDatabase __db;

  // Upserts: with OR REPLACE, a row that collides with an existing key is deleted and the new one
  // inserted in its place, so a second insert with the same id overwrites every column.
  private final EntityInsertionAdapter<ServerEntity> __insertionAdapterOfServerEntity;

  // Same column binding as the replace adapter but with OR IGNORE, so an insert that collides with
  // an existing row leaves that row untouched.
  private final EntityInsertionAdapter<ServerEntity> __insertionAdapterOfServerEntityIgnore;

  // Deletes by the entity's id alone; no other field of the passed entity is read.
  private final EntityDeletionOrUpdateAdapter<ServerEntity> __deletionAdapterOfServerEntity;

  // Rewrites every column of the stored row found by the entity's id.
  private final EntityDeletionOrUpdateAdapter<ServerEntity> __updateAdapterOfServerEntity;

  // Each statement from here down is built from its query text and reused across calls; every
  // method that acquires one releases it in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteServer;

  private final SharedSQLiteStatement __preparedStmtOfRemoveFromAdded;

  private final SharedSQLiteStatement __preparedStmtOfUpdateServerGuid;

  private final SharedSQLiteStatement __preparedStmtOfRemoveUnusedLocalServers;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFingerprint;

  // Only creates the adapter and statement objects; no SQL runs here, and each query is compiled
  // when its adapter or statement is first acquired.
  public ServersDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfServerEntity = new EntityInsertionAdapter<ServerEntity>(__db) {
      @Override
      public String createQuery() {
        // The eighteen placeholders follow the column list in order, and bind must fill indexes 1
        // to 18 in that same order; adding a column means changing both the list and every bind
        // method.
        return "INSERT OR REPLACE INTO `servers`(`id`,`server_guid`,`registrator_type`,`name`,`connection_name`,`address`,`sdk_port`,`video_port`,`user`,`password`,`fingerprint`,`server_connection_key`,`show_network_channels`,`use_cloud_login`,`is_enabled`,`is_added`,`last_view_time_stamp`,`frequency_use`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerEntity value) {
        // The id is a primitive, so it is always written as a number and never as NULL.
        stmt.bindLong(1, value.getId());
        // A null string is bound as SQL NULL, not as text; the same pattern repeats for every
        // object-typed field up to index 12.
        if (value.getServerGuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerGuid());
        }
        if (value.getRegistratorType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRegistratorType());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getConnectionName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getConnectionName());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAddress());
        }
        // Ports are boxed Integers, so a missing port is stored as NULL and __readServer turns it
        // back into null instead of a number.
        if (value.getSdkPort() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getSdkPort());
        }
        if (value.getVideoPort() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getVideoPort());
        }
        if (value.getUser() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUser());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPassword());
        }
        if (value.getFingerprint() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getFingerprint());
        }
        if (value.getServerConnectionKey() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getServerConnectionKey());
        }
        final int _tmp13;
        // Booleans are stored as 1 or 0; __readServer reads any non-zero value as true.
        _tmp13 = value.isShowNetworkChannels() ? 1 : 0;
        stmt.bindLong(13, _tmp13);
        final int _tmp14;
        _tmp14 = value.isUseCloudLogin() ? 1 : 0;
        stmt.bindLong(14, _tmp14);
        final int _tmp15;
        _tmp15 = value.isEnabled() ? 1 : 0;
        stmt.bindLong(15, _tmp15);
        final int _tmp16;
        _tmp16 = value.isAdded() ? 1 : 0;
        stmt.bindLong(16, _tmp16);
        // Both statistics values come from the embedded ServerStatistics object, which is
        // dereferenced without a null check, so every entity passed to this adapter must carry
        // one.
        stmt.bindLong(17, value.getServerStatistics().getLastViewTimeStamp());
        stmt.bindDouble(18, value.getServerStatistics().getFrequencyUse());
      }
    };
    this.__insertionAdapterOfServerEntityIgnore = new EntityInsertionAdapter<ServerEntity>(__db) {
      @Override
      public String createQuery() {
        // With OR IGNORE, insertAndReturnId yields -1 for a row that was not inserted, which is
        // how insertIfEmpty callers tell a skipped entity from a new one.
        return "INSERT OR IGNORE INTO `servers`(`id`,`server_guid`,`registrator_type`,`name`,`connection_name`,`address`,`sdk_port`,`video_port`,`user`,`password`,`fingerprint`,`server_connection_key`,`show_network_channels`,`use_cloud_login`,`is_enabled`,`is_added`,`last_view_time_stamp`,`frequency_use`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerEntity value) {
        // Binding mirrors the replace adapter index for index; both must stay in step with the
        // shared column list.
        stmt.bindLong(1, value.getId());
        if (value.getServerGuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerGuid());
        }
        if (value.getRegistratorType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRegistratorType());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getConnectionName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getConnectionName());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAddress());
        }
        if (value.getSdkPort() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getSdkPort());
        }
        if (value.getVideoPort() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getVideoPort());
        }
        if (value.getUser() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUser());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPassword());
        }
        if (value.getFingerprint() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getFingerprint());
        }
        if (value.getServerConnectionKey() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getServerConnectionKey());
        }
        final int _tmp13;
        _tmp13 = value.isShowNetworkChannels() ? 1 : 0;
        stmt.bindLong(13, _tmp13);
        final int _tmp14;
        _tmp14 = value.isUseCloudLogin() ? 1 : 0;
        stmt.bindLong(14, _tmp14);
        final int _tmp15;
        _tmp15 = value.isEnabled() ? 1 : 0;
        stmt.bindLong(15, _tmp15);
        final int _tmp16;
        _tmp16 = value.isAdded() ? 1 : 0;
        stmt.bindLong(16, _tmp16);
        stmt.bindLong(17, value.getServerStatistics().getLastViewTimeStamp());
        stmt.bindDouble(18, value.getServerStatistics().getFrequencyUse());
      }
    };
    this.__deletionAdapterOfServerEntity = new EntityDeletionOrUpdateAdapter<ServerEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the key matters; an id with no stored row deletes nothing and raises no error.
        return "DELETE FROM `servers` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfServerEntity = new EntityDeletionOrUpdateAdapter<ServerEntity>(__db) {
      @Override
      public String createQuery() {
        // The id appears twice: as the nineteenth placeholder in the WHERE clause to find the row,
        // and as the first SET value, which writes the same number back and so leaves the key
        // unchanged.
        return "UPDATE OR REPLACE `servers` SET `id` = ?,`server_guid` = ?,`registrator_type` = ?,`name` = ?,`connection_name` = ?,`address` = ?,`sdk_port` = ?,`video_port` = ?,`user` = ?,`password` = ?,`fingerprint` = ?,`server_connection_key` = ?,`show_network_channels` = ?,`use_cloud_login` = ?,`is_enabled` = ?,`is_added` = ?,`last_view_time_stamp` = ?,`frequency_use` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerEntity value) {
        // Indexes 1 to 18 match the insert adapters exactly; only index 19 is extra.
        stmt.bindLong(1, value.getId());
        if (value.getServerGuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerGuid());
        }
        if (value.getRegistratorType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRegistratorType());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getConnectionName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getConnectionName());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAddress());
        }
        if (value.getSdkPort() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getSdkPort());
        }
        if (value.getVideoPort() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getVideoPort());
        }
        if (value.getUser() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUser());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPassword());
        }
        if (value.getFingerprint() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getFingerprint());
        }
        if (value.getServerConnectionKey() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getServerConnectionKey());
        }
        final int _tmp13;
        _tmp13 = value.isShowNetworkChannels() ? 1 : 0;
        stmt.bindLong(13, _tmp13);
        final int _tmp14;
        _tmp14 = value.isUseCloudLogin() ? 1 : 0;
        stmt.bindLong(14, _tmp14);
        final int _tmp15;
        _tmp15 = value.isEnabled() ? 1 : 0;
        stmt.bindLong(15, _tmp15);
        final int _tmp16;
        _tmp16 = value.isAdded() ? 1 : 0;
        stmt.bindLong(16, _tmp16);
        // As in the insert adapters, the entity's statistics must be non-null here.
        stmt.bindLong(17, value.getServerStatistics().getLastViewTimeStamp());
        stmt.bindDouble(18, value.getServerStatistics().getFrequencyUse());
        // Same value as index 1, so the UPDATE targets the row whose key equals the entity's id;
        // an entity with no stored row changes nothing.
        stmt.bindLong(19, value.getId());
      }
    };
    this.__preparedStmtOfDeleteServer = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same effect as the deletion adapter but takes a bare id, so callers need no loaded
        // entity.
        final String _query = "DELETE FROM servers WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveFromAdded = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps the row and its statistics but clears both flags, so getAddedServers stops
        // returning it. A row cleared this way whose registrator_type is 'registrator' then
        // becomes a candidate for removeUnusedLocalServers.
        final String _query = "UPDATE servers SET is_enabled = 0, is_added = 0 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateServerGuid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only the guid; from then on, every lookup by guid (getServer with a type, both
        // update Flowables, updateFingerprint) finds the row under the new value.
        final String _query = "UPDATE servers SET server_guid = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveUnusedLocalServers = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes local servers that are not added and not referenced by any template channel,
        // where a reference is a channel_id containing 'SID-' followed by the server's guid. For
        // guid abc the pattern is '%SID-abc%', so a channel_id of x_SID-abc_1 keeps the row. If
        // server_guid is NULL, the concatenation is NULL, EXISTS finds nothing, and the row is
        // deleted.
        final String _query = "DELETE FROM servers WHERE registrator_type = 'registrator'   AND is_added = 0   AND NOT EXISTS (   SELECT * FROM template_channels    WHERE channel_id LIKE '%SID-'||server_guid||'%')";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFingerprint = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Scoped to cloud servers: a local row with the same guid is left unchanged, and a null
        // guid argument matches no row because server_guid = NULL is never true.
        final String _query = "UPDATE servers SET fingerprint = ? WHERE server_guid = ? AND registrator_type = 'cloud_trassir'";
        return _query;
      }
    };
  }

  // Single upsert; returns the SQLite row id of the written row, which succeeds even when the id
  // already exists because of OR REPLACE.
  @Override
  public long insert(final ServerEntity entity) {
    // Room's check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // If a transaction is already open on this thread, this one nests inside it, and nothing is
    // committed until the outer one ends.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfServerEntity.insertAndReturnId(entity);
      // Reached only if the insert did not throw; otherwise endTransaction in the finally block
      // rolls the work back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final ServerEntity... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities go in one transaction, so a failure on any of them rolls back the whole
      // batch; ids come back in input order.
      List<Long> _result = __insertionAdapterOfServerEntity.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final Collection<? extends ServerEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An empty collection returns an empty list and writes nothing.
      List<Long> _result = __insertionAdapterOfServerEntity.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts only when no row with the same key is stored; an existing row keeps all its columns,
  // statistics included.
  @Override
  public long insertIfEmpty(final ServerEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns -1 when the row was skipped because the key already exists.
      long _result = __insertionAdapterOfServerEntityIgnore.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final ServerEntity... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Results come back per entity in input order; for example, passing ids 3 and 4 when only 3
      // is stored yields -1 first and the new row id second.
      List<Long> _result = __insertionAdapterOfServerEntityIgnore.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final Collection<? extends ServerEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfServerEntityIgnore.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites all columns of the row with the entity's id, including statistics and both flags,
  // so a caller changing one field must pass a fully loaded entity.
  @Override
  public void update(final ServerEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count returned by handle is discarded, so updating an id that is not
      // stored is silent.
      __updateAdapterOfServerEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ServerEntity... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs one UPDATE per entity, all inside the single transaction opened above.
      __updateAdapterOfServerEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Collection<? extends ServerEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfServerEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the stored row with the entity's id; as with update, a missing row is not reported.
  @Override
  public void remove(final ServerEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfServerEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final ServerEntity... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfServerEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final Collection<? extends ServerEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfServerEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteServer(final int id) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction starts, and released only after
    // the transaction ends in finally, so it is handed back even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteServer.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteServer.release(_stmt);
    }
  }

  // Soft removal: the row stays and can be read by id, but both flags are cleared.
  @Override
  public void removeFromAdded(final int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveFromAdded.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveFromAdded.release(_stmt);
    }
  }

  @Override
  public void updateServerGuid(final int id, final String newServerGuid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateServerGuid.acquire();
    int _argIndex = 1;
    // A null guid is bound as NULL, clearing the column for that row.
    if (newServerGuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newServerGuid);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateServerGuid.release(_stmt);
    }
  }

  // Takes no arguments; the whole rule lives in the SQL, and it runs in its own transaction like
  // the other writes.
  @Override
  public void removeUnusedLocalServers() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveUnusedLocalServers.acquire();

    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveUnusedLocalServers.release(_stmt);
    }
  }

  @Override
  public void updateFingerprint(final String fingerprint, final String serverGuid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFingerprint.acquire();
    int _argIndex = 1;
    // A null fingerprint clears the stored value; getFingerprintUpdates then reads NULL and emits
    // nothing for that change.
    if (fingerprint == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fingerprint);
    }
    _argIndex = 2;
    if (serverGuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serverGuid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFingerprint.release(_stmt);
    }
  }

  @Override
  public Maybe<ServerEntity> getServer(final int id) {
    // The query is taken from a pool and stays bound until finalize releases it once the callable
    // is collected, so each new subscription reruns it with the same id.
    final String _sql = "SELECT * FROM servers WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Maybe.fromCallable completes empty when the callable returns null, so an unknown id gives no
    // item instead of an error; the query runs on whichever thread subscribes.
    return Maybe.fromCallable(new Callable<ServerEntity>() {
      @Override
      public ServerEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Only the first row is read, and an empty cursor yields null.
          return _cursor.moveToFirst() ? __readServer(_cursor) : null;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Maybe<List<ServerEntity>> getAddedServers() {
    // is_added holds 0 or 1 as written by the adapters, so comparing with 1 returns exactly the
    // added servers.
    final String _sql = "SELECT * FROM servers WHERE is_added = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);

    // Completes with an empty list rather than completing empty when no server is added, because
    // the list is never null.
    return Maybe.fromCallable(new Callable<List<ServerEntity>>() {
      @Override
      public List<ServerEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final List<ServerEntity> _result = new ArrayList<ServerEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__readServer(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Maybe<ServerEntity> getLocalServer(final String address, final int sdkPort) {
    // Matches local servers by address and SDK port; a null address is bound as NULL and matches
    // nothing, and if several rows share the pair, only the first returned is used.
    final String _sql = "SELECT * FROM servers WHERE registrator_type = 'registrator'   AND address = ?   AND sdk_port = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (address == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, address);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, sdkPort);
    return Maybe.fromCallable(new Callable<ServerEntity>() {
      @Override
      public ServerEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          return _cursor.moveToFirst() ? __readServer(_cursor) : null;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Maybe<ServerEntity> getServer(final String serverGuid, final String registratorType) {
    // Both arguments are bound as given; a null for either matches no row, since equality with
    // NULL is never true.
    final String _sql = "SELECT * FROM servers WHERE server_guid = ? AND registrator_type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (serverGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverGuid);
    }
    _argIndex = 2;
    if (registratorType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, registratorType);
    }
    return Maybe.fromCallable(new Callable<ServerEntity>() {
      @Override
      public ServerEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          return _cursor.moveToFirst() ? __readServer(_cursor) : null;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<ServerStatistics> getServerStatisticsUpdates(final String serverGuid) {
    // Reads only the two statistics columns of the cloud server with this guid.
    final String _sql = "SELECT last_view_time_stamp, frequency_use FROM servers WHERE server_guid = ? AND registrator_type = 'cloud_trassir'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serverGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverGuid);
    }
    // createFlowable reruns the callable each time the servers table is changed through this
    // database, and drops null results instead of emitting them. A missing row therefore yields no
    // item until one appears, and a change to any other server emits the same statistics again.
    return RxRoom.createFlowable(__db, false, new String[]{"servers"}, new Callable<ServerStatistics>() {
      @Override
      public ServerStatistics call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final ServerStatistics _result;
          if(_cursor.moveToFirst()) {
            // Indexes are looked up by name because the SELECT lists only these two columns, so
            // the table's column positions do not apply.
            final int _cursorIndexOfLastViewTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_view_time_stamp");
            final int _cursorIndexOfFrequencyUse = CursorUtil.getColumnIndexOrThrow(_cursor, "frequency_use");
            _result = new ServerStatistics(_cursor.getLong(_cursorIndexOfLastViewTimeStamp), _cursor.getDouble(_cursorIndexOfFrequencyUse));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<ServerEntity>> getTrailedCloudServers(final String cloudUser) {
    // Returns cloud servers with an offline-capabilities row for the given user whose trails are
    // present, regardless of is_added. The user is found by username in a subquery, and an unknown
    // username makes it NULL so no row matches.
    final String _sql = "SELECT s.* FROM servers AS s INNER JOIN cloud_server_offline_capabilities AS c ON s.id = c.server_id WHERE s.registrator_type = 'cloud_trassir' AND c.cloud_user_id = (SELECT id FROM cloud_users WHERE username = ?)  AND c.serialized_trails IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (cloudUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, cloudUser);
    }
    // createSingle emits the list once per subscription; since the list is never null, an empty
    // result arrives as an empty list.
    return RxRoom.createSingle(new Callable<List<ServerEntity>>() {
      @Override
      public List<ServerEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // SELECT s.* yields bare column names, so __readServer can still resolve every column by
          // name.
          final List<ServerEntity> _result = new ArrayList<ServerEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__readServer(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<ServerEntity>> getCloudServers(final String cloudUser, final boolean isAdded) {
    // Same join and user lookup as getTrailedCloudServers, but filtered on is_added instead of on
    // trails being present.
    final String _sql = "SELECT s.* FROM servers AS s INNER JOIN cloud_server_offline_capabilities AS c ON s.id = c.server_id WHERE s.registrator_type = 'cloud_trassir' AND c.cloud_user_id = (SELECT id FROM cloud_users WHERE username = ?) AND s.is_added = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (cloudUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, cloudUser);
    }
    _argIndex = 2;
    // The flag is bound as 1 or 0, the same encoding the adapters use when writing is_added.
    final int _tmp2 = isAdded ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp2);
    return RxRoom.createSingle(new Callable<List<ServerEntity>>() {
      @Override
      public List<ServerEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final List<ServerEntity> _result = new ArrayList<ServerEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__readServer(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<String> getFingerprintUpdates(final String serverGuid) {
    // Only cloud servers; a local server sharing the guid is never read.
    final String _sql = "SELECT fingerprint FROM servers WHERE server_guid = ? AND registrator_type = 'cloud_trassir'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serverGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverGuid);
    }
    // Emits the current fingerprint after each change to the servers table. A missing row or a
    // NULL fingerprint gives null, which is dropped, so subscribers see no item in those cases. A
    // change to an unrelated row re-emits an unchanged fingerprint.
    return RxRoom.createFlowable(__db, false, new String[]{"servers"}, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            // Column 0 is the only column in the SELECT.
            _result = _cursor.getString(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Reads the server of the cursor's current row; column indexes are resolved by name.
   */
  private static ServerEntity __readServer(Cursor _cursor) {
    // Indexes are resolved on every call, so in the list queries each row repeats the same
    // eighteen lookups; a missing column throws instead of reading the wrong one.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfServerGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "server_guid");
    final int _cursorIndexOfRegistratorType = CursorUtil.getColumnIndexOrThrow(_cursor, "registrator_type");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfConnectionName = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_name");
    final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
    final int _cursorIndexOfSdkPort = CursorUtil.getColumnIndexOrThrow(_cursor, "sdk_port");
    final int _cursorIndexOfVideoPort = CursorUtil.getColumnIndexOrThrow(_cursor, "video_port");
    final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
    final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
    final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
    final int _cursorIndexOfServerConnectionKey = CursorUtil.getColumnIndexOrThrow(_cursor, "server_connection_key");
    final int _cursorIndexOfShowNetworkChannels = CursorUtil.getColumnIndexOrThrow(_cursor, "show_network_channels");
    final int _cursorIndexOfUseCloudLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "use_cloud_login");
    final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
    final int _cursorIndexOfIsAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_added");
    final int _cursorIndexOfLastViewTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_view_time_stamp");
    final int _cursorIndexOfFrequencyUse = CursorUtil.getColumnIndexOrThrow(_cursor, "frequency_use");
    final int _tmpId = _cursor.getInt(_cursorIndexOfId);
    final String _tmpServerGuid = _cursor.getString(_cursorIndexOfServerGuid);
    final String _tmpRegistratorType = _cursor.getString(_cursorIndexOfRegistratorType);
    final String _tmpName = _cursor.getString(_cursorIndexOfName);
    final String _tmpConnectionName = _cursor.getString(_cursorIndexOfConnectionName);
    final String _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
    // Ports are checked with isNull first so a NULL column maps back to null rather than to a
    // number.
    final Integer _tmpSdkPort = _cursor.isNull(_cursorIndexOfSdkPort) ? null : _cursor.getInt(_cursorIndexOfSdkPort);
    final Integer _tmpVideoPort = _cursor.isNull(_cursorIndexOfVideoPort) ? null : _cursor.getInt(_cursorIndexOfVideoPort);
    final String _tmpUser = _cursor.getString(_cursorIndexOfUser);
    final String _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
    final String _tmpFingerprint = _cursor.getString(_cursorIndexOfFingerprint);
    final String _tmpServerConnectionKey = _cursor.getString(_cursorIndexOfServerConnectionKey);
    // Any non-zero value counts as true, matching the 1 or 0 the adapters write.
    final boolean _tmpShowNetworkChannels = _cursor.getInt(_cursorIndexOfShowNetworkChannels) != 0;
    final boolean _tmpUseCloudLogin = _cursor.getInt(_cursorIndexOfUseCloudLogin) != 0;
    final boolean _tmpIsEnabled = _cursor.getInt(_cursorIndexOfIsEnabled) != 0;
    final boolean _tmpIsAdded = _cursor.getInt(_cursorIndexOfIsAdded) != 0;
    // A new ServerStatistics is built from the two embedded columns for each row, so every
    // returned entity carries its own statistics object.
    final ServerStatistics _tmpServerStatistics = new ServerStatistics(_cursor.getLong(_cursorIndexOfLastViewTimeStamp), _cursor.getDouble(_cursorIndexOfFrequencyUse));
    return new ServerEntity(_tmpId,_tmpServerGuid,_tmpRegistratorType,_tmpName,_tmpConnectionName,_tmpAddress,_tmpSdkPort,_tmpVideoPort,_tmpUser,_tmpPassword,_tmpFingerprint,_tmpServerConnectionKey,_tmpShowNetworkChannels,_tmpUseCloudLogin,_tmpIsEnabled,_tmpIsAdded,_tmpServerStatistics);
  }
}
