/*
 * Maps ChannelModel objects to rows of the channels table and back. The constructor builds four
 * entity adapters, which bind a model's fields to fixed INSERT, DELETE and UPDATE statements, and
 * five shared statements for bulk deletes and updates by server_guid or origin; all are reused
 * across calls. Writes and getUsedChannelCount run on the caller's thread, while the list queries
 * are wrapped in RxJava Maybe and reach the database only when subscribed, each turning rows into
 * models through __readChannels. A channel counts as used when some template_channels row's
 * channel_id matches it through a LIKE pattern.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dssl.client.db.entity.ChannelModel;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for the channels table, keyed by (guid, server_guid). Every write runs in its own
 * transaction; the two @Transaction methods run the interface's bodies in one.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ChannelsDao_Impl implements ChannelsDao {
  // The database every statement here is compiled against and whose transactions wrap each write.
  private final RoomDatabase __db;

  // Used by insert: a row with the same (guid, server_guid) is deleted and the new one written, so
  // an insert doubles as an overwrite.
  private final EntityInsertionAdapter<ChannelModel> __insertionAdapterOfChannelModel;

  // Used by insertIfEmpty: an existing row with the same key is kept unchanged, and the row id
  // returned for that model is -1.
  private final EntityInsertionAdapter<ChannelModel> __insertionAdapterOfChannelModelIgnore;

  // Used by remove(ChannelModel): only the model's two key fields are read.
  private final EntityDeletionOrUpdateAdapter<ChannelModel> __deletionAdapterOfChannelModel;

  // Used by update: finds the row by the model's key and rewrites every column.
  private final EntityDeletionOrUpdateAdapter<ChannelModel> __updateAdapterOfChannelModel;

  // Shared statements are compiled once and handed out by acquire; each method binds its arguments
  // afresh and releases the statement when done.
  private final SharedSQLiteStatement __preparedStmtOfDeleteLostForServerId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCloudCameraChannels;

  private final SharedSQLiteStatement __preparedStmtOfRemoveServerChannels;

  private final SharedSQLiteStatement __preparedStmtOfSetAllChannelsLost;

  private final SharedSQLiteStatement __preparedStmtOfRemoveUnusedChannels;

  public ChannelsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChannelModel = new EntityInsertionAdapter<ChannelModel>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes bind indexes 1 to 16 below; adding a column means changing
        // this text, both insertion binds and the update statement together.
        return "INSERT OR REPLACE INTO `channels`(`guid`,`name`,`origin`,`have_mainstream`,`have_substream`,`codec`,`remote_name`,`parent_name`,`server_guid`,`remote_guid`,`ratio_type`,`ratio_value`,`is_merged`,`have_voice_comm`,`is_removed`,`resource_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelModel value) {
        // Null strings go in as SQL NULL because bindString rejects a null value.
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
        stmt.bindLong(3, value.getOrigin());
        final int _tmp4;
        // Booleans are stored as 1 or 0; __readChannels turns any nonzero value back into true.
        _tmp4 = value.getHaveMainstream() ? 1 : 0;
        stmt.bindLong(4, _tmp4);
        final int _tmp5;
        _tmp5 = value.getHaveSubstream() ? 1 : 0;
        stmt.bindLong(5, _tmp5);
        if (value.getCodec() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCodec());
        }
        if (value.getRemoteName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getRemoteName());
        }
        if (value.getParentDeviceName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getParentDeviceName());
        }
        if (value.getServerGuid() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getServerGuid());
        }
        if (value.getRemoteGuid() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRemoteGuid());
        }
        if (value.getAspectRatioType() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAspectRatioType());
        }
        // The ratio goes in as a double but is read back with getFloat, so it round-trips only at
        // float precision.
        stmt.bindDouble(12, value.getAspectRatio());
        final int _tmp13;
        _tmp13 = value.isMerged() ? 1 : 0;
        stmt.bindLong(13, _tmp13);
        final int _tmp14;
        _tmp14 = value.getHaveVoiceComm() ? 1 : 0;
        stmt.bindLong(14, _tmp14);
        final int _tmp15;
        _tmp15 = value.isRemoved() ? 1 : 0;
        stmt.bindLong(15, _tmp15);
        // resource_type can hold 31, the value setAllChannelsLost writes and deleteLostForServerId
        // matches.
        stmt.bindLong(16, value.getResourceType());
      }
    };
    // Same columns and binds as the REPLACE adapter above; only the conflict clause differs, so
    // the two must be kept in step.
    this.__insertionAdapterOfChannelModelIgnore = new EntityInsertionAdapter<ChannelModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `channels`(`guid`,`name`,`origin`,`have_mainstream`,`have_substream`,`codec`,`remote_name`,`parent_name`,`server_guid`,`remote_guid`,`ratio_type`,`ratio_value`,`is_merged`,`have_voice_comm`,`is_removed`,`resource_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelModel value) {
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
        stmt.bindLong(3, value.getOrigin());
        final int _tmp4;
        _tmp4 = value.getHaveMainstream() ? 1 : 0;
        stmt.bindLong(4, _tmp4);
        final int _tmp5;
        _tmp5 = value.getHaveSubstream() ? 1 : 0;
        stmt.bindLong(5, _tmp5);
        if (value.getCodec() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCodec());
        }
        if (value.getRemoteName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getRemoteName());
        }
        if (value.getParentDeviceName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getParentDeviceName());
        }
        if (value.getServerGuid() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getServerGuid());
        }
        if (value.getRemoteGuid() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRemoteGuid());
        }
        if (value.getAspectRatioType() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAspectRatioType());
        }
        stmt.bindDouble(12, value.getAspectRatio());
        final int _tmp13;
        _tmp13 = value.isMerged() ? 1 : 0;
        stmt.bindLong(13, _tmp13);
        final int _tmp14;
        _tmp14 = value.getHaveVoiceComm() ? 1 : 0;
        stmt.bindLong(14, _tmp14);
        final int _tmp15;
        _tmp15 = value.isRemoved() ? 1 : 0;
        stmt.bindLong(15, _tmp15);
        stmt.bindLong(16, value.getResourceType());
      }
    };
    this.__deletionAdapterOfChannelModel = new EntityDeletionOrUpdateAdapter<ChannelModel>(__db) {
      @Override
      public String createQuery() {
        // Matches by key only, so a model whose guid or server_guid is null deletes nothing, since
        // = NULL is never true in SQL.
        return "DELETE FROM `channels` WHERE `guid` = ? AND `server_guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelModel value) {
        if (value.getGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGuid());
        }
        if (value.getServerGuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerGuid());
        }
      }
    };
    this.__updateAdapterOfChannelModel = new EntityDeletionOrUpdateAdapter<ChannelModel>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE settles any constraint conflict the new values raise by deleting the
        // conflicting row instead of failing.
        return "UPDATE OR REPLACE `channels` SET `guid` = ?,`name` = ?,`origin` = ?,`have_mainstream` = ?,`have_substream` = ?,`codec` = ?,`remote_name` = ?,`parent_name` = ?,`server_guid` = ?,`remote_guid` = ?,`ratio_type` = ?,`ratio_value` = ?,`is_merged` = ?,`have_voice_comm` = ?,`is_removed` = ?,`resource_type` = ? WHERE `guid` = ? AND `server_guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelModel value) {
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
        stmt.bindLong(3, value.getOrigin());
        final int _tmp4;
        _tmp4 = value.getHaveMainstream() ? 1 : 0;
        stmt.bindLong(4, _tmp4);
        final int _tmp5;
        _tmp5 = value.getHaveSubstream() ? 1 : 0;
        stmt.bindLong(5, _tmp5);
        if (value.getCodec() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCodec());
        }
        if (value.getRemoteName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getRemoteName());
        }
        if (value.getParentDeviceName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getParentDeviceName());
        }
        if (value.getServerGuid() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getServerGuid());
        }
        if (value.getRemoteGuid() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRemoteGuid());
        }
        if (value.getAspectRatioType() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAspectRatioType());
        }
        stmt.bindDouble(12, value.getAspectRatio());
        final int _tmp13;
        _tmp13 = value.isMerged() ? 1 : 0;
        stmt.bindLong(13, _tmp13);
        final int _tmp14;
        _tmp14 = value.getHaveVoiceComm() ? 1 : 0;
        stmt.bindLong(14, _tmp14);
        final int _tmp15;
        _tmp15 = value.isRemoved() ? 1 : 0;
        stmt.bindLong(15, _tmp15);
        stmt.bindLong(16, value.getResourceType());
        // Indexes 17 and 18 bind the key again for the WHERE clause; both come from the same
        // model, so this statement cannot move a row to a different key.
        if (value.getGuid() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getGuid());
        }
        if (value.getServerGuid() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getServerGuid());
        }
      }
    };
    this.__preparedStmtOfDeleteLostForServerId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes a server's rows still carrying resource_type 31; rows marked by
        // setAllChannelsLost and not rewritten since are the ones removed.
        final String _query = "DELETE FROM channels WHERE server_guid = ? AND resource_type = 31";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteCloudCameraChannels = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // origin 2 is the value the cloud-camera queries below select on; this deletes those rows
        // across all servers.
        final String _query = "DELETE FROM channels WHERE origin == 2";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveServerChannels = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM channels WHERE server_guid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetAllChannelsLost = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Marks every stored channel of the server with resource_type 31; a later insert or update
        // of a channel overwrites it with the model's own value.
        final String _query = "UPDATE channels SET resource_type = 31 WHERE server_guid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveUnusedChannels = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps a channel only if some channel_id matches guid||'%SID-'||server_guid||'%': for
        // guid g1 and server s9 the pattern is g1%SID-s9%, so channel_id must start with g1 and
        // contain SID-s9 further on. LIKE treats % and _ inside the guids as wildcards and ignores
        // ASCII case.
        final String _query = "\n"
            + "            DELETE\n"
            + "            FROM channels\n"
            + "            WHERE server_guid = ?\n"
            + "            AND NOT EXISTS (\n"
            + "                SELECT *\n"
            + "                FROM template_channels\n"
            + "                WHERE channel_id LIKE guid||'%SID-'||server_guid||'%'\n"
            + "            )\n"
            + "            ";
        return _query;
      }
    };
  }

  @Override
  public long insert(final ChannelModel entity) {
    // Room's guard that throws if this blocking call is made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // Begin, mark successful, end: if the adapter throws, setTransactionSuccessful is skipped and
    // endTransaction in finally rolls back, so no partial write is committed.
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the written row.
      long _result = __insertionAdapterOfChannelModel.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final ChannelModel... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Ids come back in the order of the given models; the whole batch commits or rolls back
      // together.
      List<Long> _result = __insertionAdapterOfChannelModel.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final Collection<? extends ChannelModel> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Ids follow the collection's iteration order.
      List<Long> _result = __insertionAdapterOfChannelModel.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertIfEmpty(final ChannelModel entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns -1 when a row with the same key already existed and was left as it was.
      long _result = __insertionAdapterOfChannelModelIgnore.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final ChannelModel... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfChannelModelIgnore.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final Collection<? extends ChannelModel> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfChannelModelIgnore.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ChannelModel entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The number of changed rows is dropped; a model with no matching row changes nothing and
      // raises no error.
      __updateAdapterOfChannelModel.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ChannelModel... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All models are updated in one transaction, so one failure undoes the rest.
      __updateAdapterOfChannelModel.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Collection<? extends ChannelModel> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfChannelModel.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final ChannelModel entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // As with update, a model with no matching row is skipped without error.
      __deletionAdapterOfChannelModel.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final ChannelModel... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfChannelModel.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final Collection<? extends ChannelModel> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfChannelModel.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void preserveTemplateChannels(final String serverGuid) {
    // No suspend-transaction guard here, unlike the other writes; any DAO call the interface's
    // body makes joins this transaction as a nested one, so the body commits or rolls back as a
    // whole.
    __db.beginTransaction();
    try {
      // DefaultImpls holds the Kotlin interface's own body of this method; it is given this
      // instance so its calls come back to the methods here.
      ChannelsDao.DefaultImpls.preserveTemplateChannels(ChannelsDao_Impl.this, serverGuid);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveCloudCameraChannels(final Collection<ChannelModel> models) {
    __db.beginTransaction();
    try {
      // Same wrapping as preserveTemplateChannels, around the interface's saveCloudCameraChannels
      // body.
      ChannelsDao.DefaultImpls.saveCloudCameraChannels(ChannelsDao_Impl.this, models);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLostForServerId(final String guid) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is released in finally even when the delete throws, so it can be handed
    // out again.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLostForServerId.acquire();
    int _argIndex = 1;
    // A null guid binds NULL, and server_guid = NULL matches no row, so the call then deletes
    // nothing.
    if (guid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, guid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLostForServerId.release(_stmt);
    }
  }

  @Override
  public void deleteCloudCameraChannels() {
    __db.assertNotSuspendingTransaction();
    // Nothing to bind; every origin 2 row is deleted.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCloudCameraChannels.acquire();

    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteCloudCameraChannels.release(_stmt);
    }
  }

  @Override
  public void removeServerChannels(final String guid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveServerChannels.acquire();
    int _argIndex = 1;
    // A null guid removes nothing, as in deleteLostForServerId.
    if (guid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, guid);
    }
    __db.beginTransaction();
    try {
      // Removes the server's channels whatever their origin or resource_type.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveServerChannels.release(_stmt);
    }
  }

  @Override
  public void setAllChannelsLost(final String guid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetAllChannelsLost.acquire();
    int _argIndex = 1;
    if (guid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, guid);
    }
    __db.beginTransaction();
    try {
      // Only rows already stored for the server are touched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, so the statement returns to the pool whether the update
      // committed or not.
      __preparedStmtOfSetAllChannelsLost.release(_stmt);
    }
  }

  @Override
  public void removeUnusedChannels(final String serverGuid) {
    __db.assertNotSuspendingTransaction();
    // Same acquire, bind, run and release sequence as deleteLostForServerId.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveUnusedChannels.acquire();
    int _argIndex = 1;
    if (serverGuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serverGuid);
    }
    __db.beginTransaction();
    try {
      // getUsedChannelCount counts exactly the rows this delete keeps.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveUnusedChannels.release(_stmt);
    }
  }

  /**
   * The statement is compiled on every call because the number of placeholders depends on the
   * number of guids.
   */
  @Override
  public void remove(final String serverGuid, final String... guid) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM channels WHERE server_guid = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND guid IN (");
    // Example: remove("s9", "a", "b", "c") builds DELETE FROM channels WHERE server_guid = ? AND
    // guid IN (?,?,?), with s9 at index 1 and a, b, c at 2 to 4. With no guids the list is IN (),
    // which SQLite accepts and which matches nothing.
    final int _inputSize = guid.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    if (serverGuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serverGuid);
    }
    _argIndex = 2;
    // Each guid takes the next index after the server guid; a null guid binds NULL and so matches
    // no row.
    for (String _item : guid) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Maybe<List<ChannelModel>> getAll() {
    // The query is acquired now but run only when the Maybe is subscribed.
    final String _sql = "SELECT * FROM channels";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // fromCallable runs the query anew on each subscription, on whichever thread subscribes; the
    // list is never null, so the Maybe always succeeds, with an empty list when no row matches.
    return Maybe.fromCallable(new Callable<List<ChannelModel>>() {
      @Override
      public List<ChannelModel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          return __readChannels(_cursor);
        } finally {
          // Closed in finally so a failure while reading rows still frees the cursor.
          _cursor.close();
        }
      }

      // The pooled query is given back only when this Callable is garbage-collected, so it stays
      // usable for every resubscription until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Maybe<List<ChannelModel>> getCloudCameraChannels() {
    // Same read path as getAll, limited to origin 2 rows.
    final String _sql = "SELECT * FROM channels WHERE origin == 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<ChannelModel>>() {
      @Override
      public List<ChannelModel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          return __readChannels(_cursor);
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
  public Maybe<List<ChannelModel>> getEnabledServersAndCloudCameraChannels() {
    // Keeps origin 2 channels regardless of server, plus channels whose server row exists with
    // is_enabled = 1; a channel whose server row is missing is left out unless it has origin 2.
    final String _sql = "\n"
            + "        SELECT *\n"
            + "        FROM channels\n"
            + "        WHERE origin == 2\n"
            + "        OR EXISTS (\n"
            + "            SELECT *\n"
            + "            FROM servers\n"
            + "            WHERE servers.server_guid = channels.server_guid\n"
            + "            AND servers.is_enabled = 1\n"
            + "        )\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<ChannelModel>>() {
      @Override
      public List<ChannelModel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          return __readChannels(_cursor);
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
  public Maybe<List<ChannelModel>> getEnabledServersChannels() {
    // The other half of the query above: origin 2 rows are left out even when their server is
    // enabled.
    final String _sql = "\n"
            + "        SELECT *\n"
            + "        FROM channels\n"
            + "        WHERE origin != 2\n"
            + "        AND EXISTS (\n"
            + "            SELECT *\n"
            + "            FROM servers\n"
            + "            WHERE servers.server_guid = channels.server_guid\n"
            + "            AND servers.is_enabled = 1\n"
            + "        )\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<ChannelModel>>() {
      @Override
      public List<ChannelModel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          return __readChannels(_cursor);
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
  public int getUsedChannelCount(final String serverGuid) {
    // Uses the same LIKE pattern as removeUnusedChannels; the two must stay identical for the
    // count to match what that delete keeps.
    final String _sql = "\n"
            + "            SELECT COUNT(*)\n"
            + "            FROM channels\n"
            + "            WHERE server_guid = ?\n"
            + "            AND EXISTS (\n"
            + "                SELECT *\n"
            + "                FROM template_channels\n"
            + "                WHERE channel_id LIKE guid||'%SID-'||server_guid||'%'\n"
            + "            )\n"
            + "            ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null server guid matches no row and gives 0.
    if (serverGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverGuid);
    }
    // Unlike the list queries, this runs at once on the calling thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      // COUNT(*) always yields one row, so the 0 branch only guards an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released right away, since nothing refers to the query once the count is read.
      _statement.release();
    }
  }

  /**
   * Reads every row of a channels query; column indexes are resolved once by name.
   */
  private static List<ChannelModel> __readChannels(Cursor _cursor) {
    // Each lookup throws if the query lacks that column, so every query passed here must select
    // all sixteen columns, as the SELECT * queries do.
    final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
    final int _cursorIndexOfHaveMainstream = CursorUtil.getColumnIndexOrThrow(_cursor, "have_mainstream");
    final int _cursorIndexOfHaveSubstream = CursorUtil.getColumnIndexOrThrow(_cursor, "have_substream");
    final int _cursorIndexOfCodec = CursorUtil.getColumnIndexOrThrow(_cursor, "codec");
    final int _cursorIndexOfRemoteName = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_name");
    final int _cursorIndexOfParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_name");
    final int _cursorIndexOfServerGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "server_guid");
    final int _cursorIndexOfRemoteGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_guid");
    final int _cursorIndexOfRatioType = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio_type");
    final int _cursorIndexOfRatioValue = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio_value");
    final int _cursorIndexOfIsMerged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_merged");
    final int _cursorIndexOfHaveVoiceComm = CursorUtil.getColumnIndexOrThrow(_cursor, "have_voice_comm");
    final int _cursorIndexOfIsRemoved = CursorUtil.getColumnIndexOrThrow(_cursor, "is_removed");
    final int _cursorIndexOfResourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "resource_type");
    // Sized from the row count so the list does not grow while filling.
    final List<ChannelModel> _result = new ArrayList<ChannelModel>(_cursor.getCount());
    // The cursor starts before the first row, so moveToNext visits each row once.
    while(_cursor.moveToNext()) {
      // getString gives null for a NULL column, so null strings written by the adapters come back
      // as null.
      final String _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
      final String _tmpName = _cursor.getString(_cursorIndexOfName);
      final int _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
      // Any nonzero value reads as true, matching the 1 or 0 the adapters write.
      final boolean _tmpHaveMainstream = _cursor.getInt(_cursorIndexOfHaveMainstream) != 0;
      final boolean _tmpHaveSubstream = _cursor.getInt(_cursorIndexOfHaveSubstream) != 0;
      final String _tmpCodec = _cursor.getString(_cursorIndexOfCodec);
      final String _tmpRemoteName = _cursor.getString(_cursorIndexOfRemoteName);
      final String _tmpParentName = _cursor.getString(_cursorIndexOfParentName);
      final String _tmpServerGuid = _cursor.getString(_cursorIndexOfServerGuid);
      final String _tmpRemoteGuid = _cursor.getString(_cursorIndexOfRemoteGuid);
      final String _tmpRatioType = _cursor.getString(_cursorIndexOfRatioType);
      // Read as float, so the double bound on write loses its extra precision here.
      final float _tmpRatioValue = _cursor.getFloat(_cursorIndexOfRatioValue);
      final boolean _tmpIsMerged = _cursor.getInt(_cursorIndexOfIsMerged) != 0;
      final boolean _tmpHaveVoiceComm = _cursor.getInt(_cursorIndexOfHaveVoiceComm) != 0;
      final boolean _tmpIsRemoved = _cursor.getInt(_cursorIndexOfIsRemoved) != 0;
      final int _tmpResourceType = _cursor.getInt(_cursorIndexOfResourceType);
      // Arguments follow the constructor's parameter order, which matches the column order of the
      // INSERT statements.
      _result.add(new ChannelModel(_tmpGuid,_tmpName,_tmpOrigin,_tmpHaveMainstream,_tmpHaveSubstream,_tmpCodec,_tmpRemoteName,_tmpParentName,_tmpServerGuid,_tmpRemoteGuid,_tmpRatioType,_tmpRatioValue,_tmpIsMerged,_tmpHaveVoiceComm,_tmpIsRemoved,_tmpResourceType));
    }
    return _result;
  }
}
