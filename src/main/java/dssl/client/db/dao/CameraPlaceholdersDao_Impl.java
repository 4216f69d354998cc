/*
 * Stores and reads camera placeholder rows in the camera_placeholders table through Room, mapping
 * each CameraPlaceholderModel to the guid, name and user columns. The constructor prepares one
 * statement object per write style: replace-insert, ignore-insert, delete by guid, update by guid
 * and delete all. Each write method uses one of these, or for saveCameraPlaceholders the
 * interface's default body, inside a database transaction that is marked successful only if the
 * work finishes without throwing. Reads go the other way: getCameraPlaceholders returns a deferred
 * Maybe that runs a SELECT when subscribed and turns each cursor row back into a model.
 */
package dssl.client.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dssl.client.db.entity.CameraPlaceholderModel;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public final class CameraPlaceholdersDao_Impl implements CameraPlaceholdersDao {
  private final RoomDatabase __db;

  /**
   * Insert adapter that overwrites a conflicting row, used by every insert overload.
   */
  private final EntityInsertionAdapter<CameraPlaceholderModel> __insertionAdapterOfCameraPlaceholderModel;

  /**
   * Insert adapter that keeps the existing row on conflict, used by every insertIfEmpty overload.
   */
  private final EntityInsertionAdapter<CameraPlaceholderModel> __insertAdapterOfCameraPlaceholderModel;

  /**
   * Deletes the row whose guid matches the model's guid; the other fields are not consulted.
   */
  private final EntityDeletionOrUpdateAdapter<CameraPlaceholderModel> __deletionAdapterOfCameraPlaceholderModel;

  /**
   * Rewrites name and user of the row matched by the model's guid.
   */
  private final EntityDeletionOrUpdateAdapter<CameraPlaceholderModel> __updateAdapterOfCameraPlaceholderModel;

  /**
   * Compiled DELETE with no WHERE clause, reused across calls to deleteCameraPlaceholders.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteCameraPlaceholders;

  public CameraPlaceholdersDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCameraPlaceholderModel = new EntityInsertionAdapter<CameraPlaceholderModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `camera_placeholders`(`guid`,`name`,`user`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CameraPlaceholderModel value) {
        // Null fields are bound as SQL NULL instead of failing; positions 1 to 3 follow the column
        // order guid, name, user in the query above.
        if (value.getGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGuid());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getUser() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUser());
        }
      }
    };
    this.__insertAdapterOfCameraPlaceholderModel = new EntityInsertionAdapter<CameraPlaceholderModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `camera_placeholders`(`guid`,`name`,`user`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CameraPlaceholderModel value) {
        if (value.getGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGuid());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getUser() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUser());
        }
      }
    };
    this.__deletionAdapterOfCameraPlaceholderModel = new EntityDeletionOrUpdateAdapter<CameraPlaceholderModel>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `camera_placeholders` WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CameraPlaceholderModel value) {
        if (value.getGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGuid());
        }
      }
    };
    this.__updateAdapterOfCameraPlaceholderModel = new EntityDeletionOrUpdateAdapter<CameraPlaceholderModel>(__db) {
      @Override
      public String createQuery() {
        // The guid is bound both as the new value and in the WHERE clause, so a model with guid
        // "a" and name "n" sets name to "n" on the row whose guid is "a" and leaves its guid
        // unchanged.
        return "UPDATE OR REPLACE `camera_placeholders` SET `guid` = ?,`name` = ?,`user` = ? WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CameraPlaceholderModel value) {
        if (value.getGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGuid());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getUser() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUser());
        }
        // With a null guid the WHERE clause compares against NULL, which is never true in SQL, so
        // no row is updated.
        if (value.getGuid() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGuid());
        }
      }
    };
    this.__preparedStmtOfDeleteCameraPlaceholders = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM camera_placeholders";
        return _query;
      }
    };
  }

  @Override
  public long insert(final CameraPlaceholderModel player) {
    // Every write checks this first; the transaction below is committed only if
    // setTransactionSuccessful runs before endTransaction, otherwise the work is rolled back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the inserted or replacing row.
      long _result = __insertionAdapterOfCameraPlaceholderModel.insertAndReturnId(player);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final CameraPlaceholderModel... players) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Ids come back in the same order as the arguments; because all rows share one transaction,
      // a failure on the third of three models also undoes the first two.
      List<Long> _result = __insertionAdapterOfCameraPlaceholderModel.insertAndReturnIdsList(players);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final Collection<? extends CameraPlaceholderModel> players) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfCameraPlaceholderModel.insertAndReturnIdsList(players);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertIfEmpty(final CameraPlaceholderModel player) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // With the ignore strategy, Room reports a skipped row as -1 instead of a row id.
      long _result = __insertAdapterOfCameraPlaceholderModel.insertAndReturnId(player);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final CameraPlaceholderModel... players) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertAdapterOfCameraPlaceholderModel.insertAndReturnIdsList(players);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final Collection<? extends CameraPlaceholderModel> players) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertAdapterOfCameraPlaceholderModel.insertAndReturnIdsList(players);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final CameraPlaceholderModel player) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count from handle is discarded, so removing a model whose guid is absent
      // is a silent no-op.
      __deletionAdapterOfCameraPlaceholderModel.handle(player);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final CameraPlaceholderModel... players) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All deletions share the surrounding transaction, so the batch is removed together or not
      // at all.
      __deletionAdapterOfCameraPlaceholderModel.handleMultiple(players);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final Collection<? extends CameraPlaceholderModel> players) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfCameraPlaceholderModel.handleMultiple(players);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final CameraPlaceholderModel player) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCameraPlaceholderModel.handle(player);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final CameraPlaceholderModel... players) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each model is updated by its own guid within one transaction; models with no matching row
      // are skipped.
      __updateAdapterOfCameraPlaceholderModel.handleMultiple(players);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Collection<? extends CameraPlaceholderModel> players) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCameraPlaceholderModel.handleMultiple(players);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveCameraPlaceholders(final Collection<CameraPlaceholderModel> models) {
    // Whatever DAO calls the default body makes join this outer transaction, so they commit
    // together or are rolled back together.
    __db.beginTransaction();
    try {
      CameraPlaceholdersDao.DefaultImpls.saveCameraPlaceholders(CameraPlaceholdersDao_Impl.this, models);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteCameraPlaceholders() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction and handed back in the finally block
    // after endTransaction, so it returns to the pool even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCameraPlaceholders.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteCameraPlaceholders.release(_stmt);
    }
  }

  @Override
  public Maybe<List<CameraPlaceholderModel>> getCameraPlaceholders() {
    final String _sql = "SELECT * FROM camera_placeholders";
    // The query has no bind arguments, hence the count of zero.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<CameraPlaceholderModel>>() {
      @Override
      public List<CameraPlaceholderModel> call() throws Exception {
        // The query runs only when the Maybe is subscribed, on the subscribing thread, and runs
        // again for each new subscription.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
          // The list is sized to the row count up front, so adding rows never grows it.
          final List<CameraPlaceholderModel> _result = new ArrayList<CameraPlaceholderModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CameraPlaceholderModel _item;
            final String _tmpGuid;
            // Column values are read by the indexes looked up above, which throw if the result set
            // lacks a column, rather than by fixed positions.
            _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpUser;
            _tmpUser = _cursor.getString(_cursorIndexOfUser);
            _item = new CameraPlaceholderModel(_tmpGuid,_tmpName,_tmpUser);
            _result.add(_item);
          }
          // An empty table yields an empty list, so the Maybe succeeds with an empty list rather
          // than completing without a value.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query object is released only when this callable is finalized, which lets repeated
        // subscriptions reuse the same statement.
        _statement.release();
      }
    });
  }
}
