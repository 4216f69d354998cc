/*
 * Stores user rows in the cloud_users table through a RoomDatabase. The constructor builds four
 * statement adapters on one shared database handle: replace-insert, ignore-insert, delete by id,
 * and update by id. Each write method opens a transaction, hands its single row, array or
 * collection to one adapter, and commits. getUser binds the username right away but runs the
 * SELECT only when the returned Maybe is subscribed. It maps the first matching row to a
 * CloudUserEntity, or completes empty when no row matches.
 */
package dssl.client.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dssl.client.db.entity.CloudUserEntity;

import io.reactivex.Maybe;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CloudUsersDao_Impl implements CloudUsersDao {
  // Database handle shared by all four adapters and by getUser; its transaction calls wrap every
  // write below.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfCloudUserEntity;

  private final EntityInsertionAdapter __insertIgnoreAdapterOfCloudUserEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCloudUserEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCloudUserEntity;

  public CloudUsersDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCloudUserEntity = new EntityInsertionAdapter<CloudUserEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an entity with id 0 is inserted without an
        // explicit id, while id 5 is written as 5. A row whose key already exists is replaced
        // rather than rejected.
        return "INSERT OR REPLACE INTO `cloud_users`(`id`,`username`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudUserEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getUsername() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUsername());
        }
      }
    };
    this.__insertIgnoreAdapterOfCloudUserEntity = new EntityInsertionAdapter<CloudUserEntity>(__db) {
      @Override
      public String createQuery() {
        // Same columns and id handling as the replace adapter, but a row whose key already exists
        // is left untouched and the insert is skipped.
        return "INSERT OR IGNORE INTO `cloud_users`(`id`,`username`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudUserEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getUsername() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUsername());
        }
      }
    };
    this.__deletionAdapterOfCloudUserEntity = new EntityDeletionOrUpdateAdapter<CloudUserEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone, so the username carried by the passed entity plays no part in which
        // row is removed.
        return "DELETE FROM `cloud_users` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudUserEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfCloudUserEntity = new EntityDeletionOrUpdateAdapter<CloudUserEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is bound to both the SET and the WHERE placeholder, so the key stays the same and
        // only username is rewritten. OR REPLACE makes a uniqueness conflict delete the
        // conflicting row instead of failing the update.
        return "UPDATE OR REPLACE `cloud_users` SET `id` = ?,`username` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudUserEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getUsername() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUsername());
        }
        stmt.bindLong(3, value.getId());
      }
    };
  }

  @Override
  public long insert(final CloudUserEntity rows) {
    // Room's check runs before the transaction begins. The transaction makes a multi-row call
    // all-or-nothing.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id reported by the insert. If an exception is thrown,
      // setTransactionSuccessful is skipped and endTransaction rolls the insert back.
      long _result = __insertionAdapterOfCloudUserEntity.insertAndReturnId(rows);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final CloudUserEntity... rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns one id per input row, in array order.
      List<Long> _result = __insertionAdapterOfCloudUserEntity.insertAndReturnIdsList(rows);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final Collection<? extends CloudUserEntity> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfCloudUserEntity.insertAndReturnIdsList(rows);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertIfEmpty(final CloudUserEntity rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // When the ignore clause skips the row, the Android statement reports no insert and the
      // returned id is -1, not the id of the existing row.
      long _result = __insertIgnoreAdapterOfCloudUserEntity.insertAndReturnId(rows);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final CloudUserEntity... rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Per-row results line up with the input, and each skipped row shows -1 at its position.
      List<Long> _result = __insertIgnoreAdapterOfCloudUserEntity.insertAndReturnIdsList(rows);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final Collection<? extends CloudUserEntity> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertIgnoreAdapterOfCloudUserEntity.insertAndReturnIdsList(rows);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final CloudUserEntity rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes at most one row per entity; an id with no stored row is not an error.
      __deletionAdapterOfCloudUserEntity.handle(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final CloudUserEntity... rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the same delete once per entity inside the single surrounding transaction.
      __deletionAdapterOfCloudUserEntity.handleMultiple(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final Collection<? extends CloudUserEntity> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfCloudUserEntity.handleMultiple(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final CloudUserEntity rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A row with no matching id is left as it is; the update never inserts.
      __updateAdapterOfCloudUserEntity.handle(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final CloudUserEntity... rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCloudUserEntity.handleMultiple(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Collection<? extends CloudUserEntity> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCloudUserEntity.handleMultiple(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Maybe<CloudUserEntity> getUser(final String username) {
    final String _sql = "SELECT * FROM cloud_users WHERE username = ?";
    // Acquires a pooled query with one argument slot. The username is bound here, before any
    // subscription happens.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (username == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, username);
    }
    // fromCallable runs the query only when the Maybe is subscribed, on whatever scheduler the
    // caller chooses. A null return becomes an empty completion rather than an error.
    return Maybe.fromCallable(new Callable<CloudUserEntity>() {
      @Override
      public CloudUserEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Column positions are looked up by name, so the order of columns in SELECT * does not
          // matter; a missing column throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final CloudUserEntity _result;
          // Only the first matching row is read; any further rows with the same username are
          // ignored.
          if(_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpUsername;
            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            _result = new CloudUserEntity(_tmpId, _tmpUsername);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed on every path, including a column lookup that throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is released only when this callable is garbage-collected, so every
        // re-subscription reuses the same bound statement.
        _statement.release();
      }
    });
  }
}
