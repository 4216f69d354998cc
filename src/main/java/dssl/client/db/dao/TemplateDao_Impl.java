/*
 * Implements TemplateDao on a RoomDatabase, writing rows of the templates table through the same
 * four adapter kinds as the channel DAO. Each write overload wraps one adapter call in its own
 * transaction. removeTemplate runs a reusable shared DELETE statement. getAll defers reading every
 * template until the returned Maybe is subscribed.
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

import dssl.client.db.entity.TemplateModel;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class TemplateDao_Impl implements TemplateDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfTemplateModel;

  private final EntityInsertionAdapter __insertionAdapterOfTemplateModel_1;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTemplateModel;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfTemplateModel;

  /**
   * One compiled DELETE kept for the DAO's lifetime; each removeTemplate call acquires it and must
   * release it so later calls can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveTemplate;

  public TemplateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTemplateModel = new EntityInsertionAdapter<TemplateModel>(__db) {
      @Override
      public String createQuery() {
        // Unlike the channel adapter, no nullif is applied, so a model id of 0 is written as 0.
        return "INSERT OR REPLACE INTO `templates`(`id`,`name`,`pattern`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateModel value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getPattern() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPattern());
        }
      }
    };
    this.__insertionAdapterOfTemplateModel_1 = new EntityInsertionAdapter<TemplateModel>(__db) {
      @Override
      public String createQuery() {
        // Backs insertIfEmpty: a row whose key already exists is left as it is.
        return "INSERT OR IGNORE INTO `templates`(`id`,`name`,`pattern`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateModel value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getPattern() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPattern());
        }
      }
    };
    // Deletes by id only; name and pattern of the passed model are ignored.
    this.__deletionAdapterOfTemplateModel = new EntityDeletionOrUpdateAdapter<TemplateModel>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `templates` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateModel value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfTemplateModel = new EntityDeletionOrUpdateAdapter<TemplateModel>(__db) {
      @Override
      public String createQuery() {
        // Parameters 1 and 4 both come from getId, so updates never move a row to another id.
        return "UPDATE OR REPLACE `templates` SET `id` = ?,`name` = ?,`pattern` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateModel value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getPattern() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPattern());
        }
        stmt.bindLong(4, value.getId());
      }
    };
    this.__preparedStmtOfRemoveTemplate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM templates WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Returns the row id from the replace-insert; an exception in the adapter rolls the transaction
   * back in finally.
   */
  @Override
  public long insert(TemplateModel obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTemplateModel.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The whole array is inserted in one transaction, so any failure undoes every row.
   */
  @Override
  public List<Long> insert(TemplateModel... list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTemplateModel.insertAndReturnIdsList(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(Collection<? extends TemplateModel> objects) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTemplateModel.insertAndReturnIdsList(objects);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Uses the ignore adapter, so existing templates are not overwritten.
   */
  @Override
  public long insertIfEmpty(TemplateModel obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTemplateModel_1.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(TemplateModel... list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTemplateModel_1.insertAndReturnIdsList(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(Collection<? extends TemplateModel> objects) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTemplateModel_1.insertAndReturnIdsList(objects);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * A model whose id matches no row deletes nothing and raises no error.
   */
  @Override
  public void remove(TemplateModel obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTemplateModel.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(TemplateModel... list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTemplateModel.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(Collection<? extends TemplateModel> objects) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTemplateModel.handleMultiple(objects);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Updates the row whose id equals the model's id; no row is created when none matches.
   */
  @Override
  public void update(TemplateModel obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTemplateModel.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(TemplateModel... list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTemplateModel.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Collection<? extends TemplateModel> objects) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTemplateModel.handleMultiple(objects);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Binds the id into the shared statement and executes it in a transaction. The release in
   * finally comes after endTransaction, so the statement is returned even when execution throws.
   */
  @Override
  public void removeTemplate(int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveTemplate.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // Only the templates row is deleted here; this method itself does not touch
      // template_channels.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveTemplate.release(_stmt);
    }
  }

  /**
   * Acquires a query with no arguments; an empty table yields an empty list, which the Maybe still
   * emits as a value.
   */
  @Override
  public Maybe<List<TemplateModel>> getAll() {
    final String _sql = "SELECT * FROM templates";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<TemplateModel>>() {
      @Override
      public List<TemplateModel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPattern = CursorUtil.getColumnIndexOrThrow(_cursor, "pattern");
          final List<TemplateModel> _result = new ArrayList<TemplateModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TemplateModel _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpPattern;
            if (_cursor.isNull(_cursorIndexOfPattern)) {
              _tmpPattern = null;
            } else {
              _tmpPattern = _cursor.getString(_cursorIndexOfPattern);
            }
            // TemplateModel takes its id in the constructor, so no setter call follows, unlike the
            // channel model.
            _item = new TemplateModel(_tmpId,_tmpName,_tmpPattern);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the pooled query back to Room only when the callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
