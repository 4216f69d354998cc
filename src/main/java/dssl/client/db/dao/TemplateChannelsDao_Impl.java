/*
 * Implements TemplateChannelsDao on a RoomDatabase, writing rows of the template_channels table.
 * The constructor builds four statement adapters once: replace-insert, ignore-insert, delete-by-id
 * and update-by-id. Each write overload delegates to one of them inside its own transaction.
 * getChannelsForTemplate binds its id at once but reads only when subscribed. removeChannels
 * compiles a fresh DELETE whose IN list has one placeholder per requested id.
 */
package dssl.client.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dssl.client.db.entity.TemplateChannelsModel;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class TemplateChannelsDao_Impl implements TemplateChannelsDao {
  /**
   * The database shared by every adapter and method; each write asserts it is not inside a
   * suspending transaction before opening its own.
   */
  private final RoomDatabase __db;

  /**
   * Used by the insert overloads; on a conflicting key, INSERT OR REPLACE deletes the old row and
   * writes the new one.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTemplateChannelsModel;

  /**
   * Used by the insertIfEmpty overloads; INSERT OR IGNORE leaves an existing conflicting row
   * untouched, and the returned id is then -1.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTemplateChannelsModel_1;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTemplateChannelsModel;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfTemplateChannelsModel;

  public TemplateChannelsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTemplateChannelsModel = new EntityInsertionAdapter<TemplateChannelsModel>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a model id of 0 into NULL in the insert, while any other id is
        // written as given.
        return "INSERT OR REPLACE INTO `template_channels`(`id`,`template_id`,`channel_id`,`position`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateChannelsModel value) {
        // Parameters 1 and 2 are primitives and always bound; channel id and position are bound as
        // SQL NULL when the model holds null.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTemplateId());
        if (value.getChannelId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getChannelId());
        }
        if (value.getPosition() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPosition());
        }
      }
    };
    this.__insertionAdapterOfTemplateChannelsModel_1 = new EntityInsertionAdapter<TemplateChannelsModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `template_channels`(`id`,`template_id`,`channel_id`,`position`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateChannelsModel value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTemplateId());
        if (value.getChannelId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getChannelId());
        }
        if (value.getPosition() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPosition());
        }
      }
    };
    // Matches on id alone, so the other fields of the passed model play no part in which row is
    // deleted.
    this.__deletionAdapterOfTemplateChannelsModel = new EntityDeletionOrUpdateAdapter<TemplateChannelsModel>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `template_channels` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateChannelsModel value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfTemplateChannelsModel = new EntityDeletionOrUpdateAdapter<TemplateChannelsModel>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice, as the new value and in the WHERE; both come from getId, so the
        // id never changes. OR REPLACE removes any other row whose unique constraint the new
        // values would break.
        return "UPDATE OR REPLACE `template_channels` SET `id` = ?,`template_id` = ?,`channel_id` = ?,`position` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateChannelsModel value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTemplateId());
        if (value.getChannelId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getChannelId());
        }
        if (value.getPosition() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPosition());
        }
        // Parameter 5 selects the row to update and must equal the id in parameter 1.
        stmt.bindLong(5, value.getId());
      }
    };
  }

  /**
   * setTransactionSuccessful runs only after the insert returns; if it throws, endTransaction in
   * finally rolls the insert back and the exception propagates.
   */
  @Override
  public long insert(TemplateChannelsModel obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTemplateChannelsModel.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All rows are written in one transaction, so one failure undoes the whole batch; the returned
   * ids follow input order.
   */
  @Override
  public List<Long> insert(TemplateChannelsModel... list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTemplateChannelsModel.insertAndReturnIdsList(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(Collection<? extends TemplateChannelsModel> objects) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTemplateChannelsModel.insertAndReturnIdsList(objects);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same transaction pattern as insert, but through the ignore adapter, so an existing row with
   * the same key survives.
   */
  @Override
  public long insertIfEmpty(TemplateChannelsModel obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTemplateChannelsModel_1.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(TemplateChannelsModel... list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTemplateChannelsModel_1.insertAndReturnIdsList(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(Collection<? extends TemplateChannelsModel> objects) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTemplateChannelsModel_1.insertAndReturnIdsList(objects);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The count of deleted rows is discarded; an id with no matching row deletes nothing and raises
   * no error.
   */
  @Override
  public void remove(TemplateChannelsModel obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTemplateChannelsModel.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(TemplateChannelsModel... list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTemplateChannelsModel.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(Collection<? extends TemplateChannelsModel> objects) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTemplateChannelsModel.handleMultiple(objects);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Rows are found by id; a model whose id matches no row leaves the table unchanged.
   */
  @Override
  public void update(TemplateChannelsModel obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTemplateChannelsModel.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(TemplateChannelsModel... list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTemplateChannelsModel.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Collection<? extends TemplateChannelsModel> objects) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTemplateChannelsModel.handleMultiple(objects);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The id is bound before returning, and the query runs each time the Maybe is subscribed.
   * fromCallable completes empty only on a null result, so a template with no channels still emits
   * an empty list.
   */
  @Override
  public Maybe<List<TemplateChannelsModel>> getChannelsForTemplate(int id) {
    final String _sql = "SELECT * FROM template_channels WHERE template_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return Maybe.fromCallable(new Callable<List<TemplateChannelsModel>>() {
      @Override
      public List<TemplateChannelsModel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "template_id");
          final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_id");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          // Sizes the list from the cursor's row count to avoid regrowth.
          final List<TemplateChannelsModel> _result = new ArrayList<TemplateChannelsModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TemplateChannelsModel _item;
            final int _tmpTemplateId;
            _tmpTemplateId = _cursor.getInt(_cursorIndexOfTemplateId);
            final String _tmpChannelId;
            if (_cursor.isNull(_cursorIndexOfChannelId)) {
              _tmpChannelId = null;
            } else {
              _tmpChannelId = _cursor.getString(_cursorIndexOfChannelId);
            }
            final String _tmpPosition;
            if (_cursor.isNull(_cursorIndexOfPosition)) {
              _tmpPosition = null;
            } else {
              _tmpPosition = _cursor.getString(_cursorIndexOfPosition);
            }
            // The constructor takes only template id, channel id and position, so the row id is
            // set afterwards through setId.
            _item = new TemplateChannelsModel(_tmpTemplateId,_tmpChannelId,_tmpPosition);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the pooled query to Room only when the callable is garbage-collected; until then
      // every resubscription reuses the same bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Builds one placeholder per list entry; e.g. three ids give "IN (?,?,?)". An empty list gives
   * "IN ()", which SQLite treats as matching nothing.
   */
  @Override
  public void removeChannels(List<String> channelsIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM template_channels WHERE channel_id IN (");
    final int _inputSize = channelsIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // A null id is bound as NULL, which never equals any channel_id under IN, so it removes
    // nothing.
    for (String _item : channelsIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The statement is compiled before the transaction opens; only its execution is inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
