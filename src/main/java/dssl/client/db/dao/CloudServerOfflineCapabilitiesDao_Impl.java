/*
 * Keeps one row per cloud user and server pair in cloud_server_offline_capabilities, holding
 * serialized trails and an offline password, on top of Room. The constructor builds one reusable
 * adapter or shared statement per SQL form. Each insert, remove and update method wraps its
 * statement in a database transaction. Whole-entity writes bind the entity's own ids, but the two
 * targeted updates and the two observing reads find the row indirectly: they resolve a username to
 * cloud_users.id and a server GUID to servers.id, limited to one fixed registrator_type. Those
 * reads return Flowables that query again whenever any of the three tables they touch changes.
 */
package dssl.client.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dssl.client.db.entity.CloudServerOfflineCapabilityEntity;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CloudServerOfflineCapabilitiesDao_Impl implements CloudServerOfflineCapabilitiesDao {
  private final RoomDatabase __db;

  // Backs insert(). On a uniqueness conflict, SQLite's REPLACE deletes the existing row and
  // inserts the new one. An insert therefore overwrites both text columns, and a null field in the
  // entity clears the stored value.
  private final EntityInsertionAdapter __insertionAdapterOfCloudServerOfflineCapabilityEntity;

  // Backs insertIfEmpty(). A conflicting row is skipped rather than replaced, so existing trails
  // and password survive, and the id reported for a skipped row is -1.
  private final EntityInsertionAdapter __insertionAdapterOfCloudServerOfflineCapabilityEntityIgnore;

  // Matches rows only by the cloud_user_id and server_id pair, so the entity's text fields play no
  // part in what gets deleted.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCloudServerOfflineCapabilityEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCloudServerOfflineCapabilityEntity;

  // Shared statements are compiled once and handed out through acquire() and release(), so each
  // call must release what it acquired.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSerializedTrails;

  private final SharedSQLiteStatement __preparedStmtOfUpdateOfflinePassword;

  public CloudServerOfflineCapabilitiesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCloudServerOfflineCapabilityEntity = new EntityInsertionAdapter<CloudServerOfflineCapabilityEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `cloud_server_offline_capabilities`(`cloud_user_id`,`server_id`,`serialized_trails`,`offline_password`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudServerOfflineCapabilityEntity value) {
        stmt.bindLong(1, value.getCloudUserId());
        stmt.bindLong(2, value.getServerId());
        // bindString does not accept null, so a missing text field is written as SQL NULL instead.
        if (value.getSerializedTrails() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSerializedTrails());
        }
        if (value.getOfflinePassword() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOfflinePassword());
        }
      }
    };
    this.__insertionAdapterOfCloudServerOfflineCapabilityEntityIgnore = new EntityInsertionAdapter<CloudServerOfflineCapabilityEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `cloud_server_offline_capabilities`(`cloud_user_id`,`server_id`,`serialized_trails`,`offline_password`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudServerOfflineCapabilityEntity value) {
        stmt.bindLong(1, value.getCloudUserId());
        stmt.bindLong(2, value.getServerId());
        if (value.getSerializedTrails() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSerializedTrails());
        }
        if (value.getOfflinePassword() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOfflinePassword());
        }
      }
    };
    this.__deletionAdapterOfCloudServerOfflineCapabilityEntity = new EntityDeletionOrUpdateAdapter<CloudServerOfflineCapabilityEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `cloud_server_offline_capabilities` WHERE `cloud_user_id` = ? AND `server_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudServerOfflineCapabilityEntity value) {
        // Only the two id columns are bound, matching the two placeholders of the DELETE.
        stmt.bindLong(1, value.getCloudUserId());
        stmt.bindLong(2, value.getServerId());
      }
    };
    this.__updateAdapterOfCloudServerOfflineCapabilityEntity = new EntityDeletionOrUpdateAdapter<CloudServerOfflineCapabilityEntity>(__db) {
      @Override
      public String createQuery() {
        // The WHERE uses the same ids as the SET, so an update can never move a row to a different
        // key. An entity with no matching row changes nothing.
        return "UPDATE OR REPLACE `cloud_server_offline_capabilities` SET `cloud_user_id` = ?,`server_id` = ?,`serialized_trails` = ?,`offline_password` = ? WHERE `cloud_user_id` = ? AND `server_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudServerOfflineCapabilityEntity value) {
        stmt.bindLong(1, value.getCloudUserId());
        stmt.bindLong(2, value.getServerId());
        if (value.getSerializedTrails() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSerializedTrails());
        }
        if (value.getOfflinePassword() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOfflinePassword());
        }
        // Example: an entity with ids 7 and 3, trails "t" and no password binds 7, 3, "t", NULL,
        // then 7 and 3 again for the WHERE. Row 7/3 gets the new trails and a cleared password.
        stmt.bindLong(5, value.getCloudUserId());
        stmt.bindLong(6, value.getServerId());
      }
    };
    this.__preparedStmtOfUpdateSerializedTrails = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // If the username or GUID is unknown, its subquery yields NULL. "= NULL" is never true, so
        // the statement updates zero rows without any error.
        final String _query = "\n"
                + "        UPDATE cloud_server_offline_capabilities SET serialized_trails = ?\n"
                + "        WHERE cloud_user_id = (SELECT id FROM cloud_users WHERE username = ?)\n"
                + "        AND   server_id = (SELECT id FROM servers WHERE server_guid = ? AND registrator_type = 'cloud_trassir')\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateOfflinePassword = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE cloud_server_offline_capabilities SET offline_password = ?\n"
                + "        WHERE cloud_user_id = (SELECT id FROM cloud_users WHERE username = ?)\n"
                + "        AND   server_id = (SELECT id FROM servers WHERE server_guid = ? AND registrator_type = 'cloud_trassir')\n"
                + "    ";
        return _query;
      }
    };
  }

  @Override
  public long insert(CloudServerOfflineCapabilityEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row id, or -1 when nothing was inserted. The transaction is committed only
      // if setTransactionSuccessful runs; an exception skips it, and endTransaction then rolls
      // back.
      long _result = __insertionAdapterOfCloudServerOfflineCapabilityEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(CloudServerOfflineCapabilityEntity... entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole batch shares one transaction. If any entity throws, every row written before it
      // in this call is rolled back too.
      List<Long> _result = __insertionAdapterOfCloudServerOfflineCapabilityEntity.insertAndReturnIdsList(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(Collection<? extends CloudServerOfflineCapabilityEntity> entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfCloudServerOfflineCapabilityEntity.insertAndReturnIdsList(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertIfEmpty(CloudServerOfflineCapabilityEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A duplicate pair is not an error here; the caller has to read the returned -1 to tell a
      // skipped row from an inserted one.
      long _result = __insertionAdapterOfCloudServerOfflineCapabilityEntityIgnore.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(CloudServerOfflineCapabilityEntity... entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfCloudServerOfflineCapabilityEntityIgnore.insertAndReturnIdsList(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(Collection<? extends CloudServerOfflineCapabilityEntity> entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfCloudServerOfflineCapabilityEntityIgnore.insertAndReturnIdsList(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(CloudServerOfflineCapabilityEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() reports how many rows it deleted, but that count is dropped, so removing an
      // absent entity goes unnoticed.
      __deletionAdapterOfCloudServerOfflineCapabilityEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(CloudServerOfflineCapabilityEntity... entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfCloudServerOfflineCapabilityEntity.handleMultiple(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(Collection<? extends CloudServerOfflineCapabilityEntity> entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfCloudServerOfflineCapabilityEntity.handleMultiple(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(CloudServerOfflineCapabilityEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Unlike insert, this never creates a row: an entity whose ids are not stored yet is left
      // unsaved.
      __updateAdapterOfCloudServerOfflineCapabilityEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(CloudServerOfflineCapabilityEntity... entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCloudServerOfflineCapabilityEntity.handleMultiple(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Collection<? extends CloudServerOfflineCapabilityEntity> entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCloudServerOfflineCapabilityEntity.handleMultiple(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSerializedTrails(String username, String serverGuid, String trails) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before binding and returned to the pool in the finally block, even
    // when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSerializedTrails.acquire();
    int _argIndex = 1;
    // trails goes to placeholder 1 even though it is the last parameter, because the SET clause
    // comes before the WHERE subqueries. Placeholders 2 and 3 take username and serverGuid.
    if (trails == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, trails);
    }
    _argIndex = 2;
    // A null username binds NULL, which, like an unknown name, matches no user and leaves the
    // table unchanged.
    if (username == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, username);
    }
    _argIndex = 3;
    if (serverGuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serverGuid);
    }
    __db.beginTransaction();
    try {
      // The affected-row count is discarded, so callers cannot tell a successful update from a
      // failed lookup.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSerializedTrails.release(_stmt);
    }
  }

  @Override
  public void updateOfflinePassword(String username, String serverGuid, String password) {
    __db.assertNotSuspendingTransaction();
    // Same flow as updateSerializedTrails, with the password in placeholder 1.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOfflinePassword.acquire();
    int _argIndex = 1;
    if (password == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, password);
    }
    _argIndex = 2;
    if (username == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, username);
    }
    _argIndex = 3;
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
      __preparedStmtOfUpdateOfflinePassword.release(_stmt);
    }
  }

  @Override
  public Flowable<List<String>> getSerializedTrailsUpdates(String username, String serverGuid) {
    final String _sql = "\n"
            + "        SELECT serialized_trails FROM cloud_server_offline_capabilities\n"
            + "        WHERE cloud_user_id = (SELECT id FROM cloud_users WHERE username = ?)\n"
            + "        AND   server_id = (SELECT id FROM servers WHERE server_guid = ? AND registrator_type = 'cloud_trassir')\n"
            + "    ";
    // The query is acquired with room for 2 bound arguments, username then serverGuid, in the
    // order the subqueries appear.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (username == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, username);
    }
    _argIndex = 2;
    if (serverGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverGuid);
    }
    // cloud_users and servers are watched along with the main table. Renaming a user or adding the
    // matching server can change which row the subqueries select, and that re-runs the query. The
    // false flag runs each query outside a transaction.
    return RxRoom.createFlowable(__db, false, new String[]{"cloud_server_offline_capabilities","cloud_users","servers"}, new Callable<List<String>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // The list is sized from the cursor count. No matching user, server or row gives an
          // empty list, not an error.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            // Column 0 is the only selected column. getString returns null for a NULL cell, so the
            // list can hold null entries.
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Flowable<List<String>> getOfflinePasswordUpdates(String username, String serverGuid) {
    final String _sql = "\n"
            + "        SELECT offline_password FROM cloud_server_offline_capabilities\n"
            + "        WHERE cloud_user_id = (SELECT id FROM cloud_users WHERE username = ?)\n"
            + "        AND   server_id = (SELECT id FROM servers WHERE server_guid = ? AND registrator_type = 'cloud_trassir')\n"
            + "    ";
    // Mirrors getSerializedTrailsUpdates, but reads offline_password with the same two-argument
    // lookup.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (username == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, username);
    }
    _argIndex = 2;
    if (serverGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverGuid);
    }
    // Any write to the three tables emits a fresh list, even one that leaves the password
    // unchanged.
    return RxRoom.createFlowable(__db, false, new String[]{"cloud_server_offline_capabilities","cloud_users","servers"}, new Callable<List<String>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }
}
