/*
 * Stores and removes purchase records in the unconfirmed_purchases table, keyed by order id,
 * through a RoomDatabase. The constructor builds four entity adapters and two reusable shared
 * statements, all bound to the same database. The entity-based insert, insertIfEmpty, remove and
 * update overloads each wrap one adapter call in a transaction. remove(String) and clear run a
 * shared statement in the same way. getAll defers its SELECT until the returned Maybe is
 * subscribed, then maps every row into a Purchase. All seven columns are handled as strings, and a
 * null field is bound as SQL NULL.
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

import dssl.client.billing.Purchase;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PurchaseDao_Impl implements PurchaseDao {
  // Database handle shared by every adapter and statement; each write begins and ends its
  // transaction on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPurchase;

  private final EntityInsertionAdapter __insertIgnoreAdapterOfPurchase;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPurchase;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPurchase;

  // Shared statements are compiled once and handed out by acquire. Each caller must release its
  // statement after use so that later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfRemove;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public PurchaseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPurchase = new EntityInsertionAdapter<Purchase>(__db) {
      @Override
      public String createQuery() {
        // Columns are bound in the order listed here, from 1 for order_id through 7 for
        // purchase_token. A row with an existing key is replaced as a whole.
        return "INSERT OR REPLACE INTO `unconfirmed_purchases`(`order_id`,`package_name`,`product_id`,`purchase_time`,`purchase_state`,`developer_payload`,`purchase_token`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Purchase value) {
        // A null field is bound as SQL NULL instead of being passed to bindString.
        if (value.orderId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.orderId);
        }
        if (value.packageName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.packageName);
        }
        if (value.productId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.productId);
        }
        if (value.purchaseTime == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.purchaseTime);
        }
        if (value.purchaseState == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.purchaseState);
        }
        if (value.developerPayload == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.developerPayload);
        }
        if (value.purchaseToken == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.purchaseToken);
        }
      }
    };
    this.__insertIgnoreAdapterOfPurchase = new EntityInsertionAdapter<Purchase>(__db) {
      @Override
      public String createQuery() {
        // Binds the same way as the replace adapter, but an insert that hits an existing key is
        // skipped and the stored row stays as it was.
        return "INSERT OR IGNORE INTO `unconfirmed_purchases`(`order_id`,`package_name`,`product_id`,`purchase_time`,`purchase_state`,`developer_payload`,`purchase_token`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Purchase value) {
        if (value.orderId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.orderId);
        }
        if (value.packageName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.packageName);
        }
        if (value.productId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.productId);
        }
        if (value.purchaseTime == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.purchaseTime);
        }
        if (value.purchaseState == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.purchaseState);
        }
        if (value.developerPayload == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.developerPayload);
        }
        if (value.purchaseToken == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.purchaseToken);
        }
      }
    };
    this.__deletionAdapterOfPurchase = new EntityDeletionOrUpdateAdapter<Purchase>(__db) {
      @Override
      public String createQuery() {
        // Only the order id of the passed Purchase selects the row; its other fields are not
        // compared.
        return "DELETE FROM `unconfirmed_purchases` WHERE `order_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Purchase value) {
        if (value.orderId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.orderId);
        }
      }
    };
    this.__updateAdapterOfPurchase = new EntityDeletionOrUpdateAdapter<Purchase>(__db) {
      @Override
      public String createQuery() {
        // There are eight placeholders: the seven columns in SET, then the order id again in
        // WHERE. The entity's key therefore both locates the row and is written back unchanged.
        return "UPDATE OR REPLACE `unconfirmed_purchases` SET `order_id` = ?,`package_name` = ?,`product_id` = ?,`purchase_time` = ?,`purchase_state` = ?,`developer_payload` = ?,`purchase_token` = ? WHERE `order_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Purchase value) {
        if (value.orderId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.orderId);
        }
        if (value.packageName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.packageName);
        }
        if (value.productId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.productId);
        }
        if (value.purchaseTime == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.purchaseTime);
        }
        if (value.purchaseState == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.purchaseState);
        }
        if (value.developerPayload == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.developerPayload);
        }
        if (value.purchaseToken == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.purchaseToken);
        }
        // Slot 8 repeats the order id for the WHERE clause. Reordering the binds above would shift
        // every column to the wrong slot.
        if (value.orderId == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.orderId);
        }
      }
    };
    this.__preparedStmtOfRemove = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Performs the same delete as the entity-based remove, but takes a bare order id string,
        // so no Purchase object is needed.
        final String _query = "DELETE FROM unconfirmed_purchases WHERE order_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row of the table is removed.
        final String _query = "DELETE FROM unconfirmed_purchases";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Purchase rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id reported by the insert. Any exception skips setTransactionSuccessful,
      // so endTransaction rolls the insert back.
      long _result = __insertionAdapterOfPurchase.insertAndReturnId(rows);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final Purchase... rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows share one transaction, so a failure on any row undoes the whole batch. Ids come
      // back in input order.
      List<Long> _result = __insertionAdapterOfPurchase.insertAndReturnIdsList(rows);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final Collection<? extends Purchase> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfPurchase.insertAndReturnIdsList(rows);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertIfEmpty(final Purchase rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // When the ignore clause skips the row, the statement reports no insert and the result is
      // -1.
      long _result = __insertIgnoreAdapterOfPurchase.insertAndReturnId(rows);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final Purchase... rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Positions in the returned list match the input, and each skipped row yields -1.
      List<Long> _result = __insertIgnoreAdapterOfPurchase.insertAndReturnIdsList(rows);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(final Collection<? extends Purchase> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertIgnoreAdapterOfPurchase.insertAndReturnIdsList(rows);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final Purchase rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Removes at most one row; a Purchase whose order id is not in the table changes nothing.
      __deletionAdapterOfPurchase.handle(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final Purchase... rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per element within the surrounding transaction.
      __deletionAdapterOfPurchase.handleMultiple(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final Collection<? extends Purchase> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPurchase.handleMultiple(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Purchase rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A Purchase with no matching order id is not inserted; the update affects no row for it.
      __updateAdapterOfPurchase.handle(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Purchase... rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPurchase.handleMultiple(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Collection<? extends Purchase> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPurchase.handleMultiple(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final String orderId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction starts. It is handed back
    // in finally after the transaction ends, whether or not the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemove.acquire();
    int _argIndex = 1;
    if (orderId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, orderId);
    }
    __db.beginTransaction();
    try {
      // Deletes every row whose order_id equals the argument; with no match, the statement
      // completes with zero changes.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemove.release(_stmt);
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      // Follows the same acquire, execute, release order as remove(String). Nothing is bound,
      // since the query has no placeholders.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public Maybe<List<Purchase>> getAll() {
    final String _sql = "SELECT * FROM unconfirmed_purchases";
    // Uses zero argument slots, because the SELECT has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query runs only on subscription. Because the callable always returns a list, an empty
    // table yields an empty list as a success value rather than an empty Maybe.
    return Maybe.fromCallable(new Callable<List<Purchase>>() {
      @Override
      public List<Purchase> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Indices are looked up by column name, so the mapping does not depend on the table's
          // column order. A missing column throws before any row is read.
          final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "product_id");
          final int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_time");
          final int _cursorIndexOfPurchaseState = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_state");
          final int _cursorIndexOfDeveloperPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "developer_payload");
          final int _cursorIndexOfPurchaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_token");
          // Capacity is set to the row count, so the list does not grow while rows are added.
          final List<Purchase> _result = new ArrayList<Purchase>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpOrderId;
            _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpProductId;
            _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
            final String _tmpPurchaseTime;
            _tmpPurchaseTime = _cursor.getString(_cursorIndexOfPurchaseTime);
            final String _tmpPurchaseState;
            _tmpPurchaseState = _cursor.getString(_cursorIndexOfPurchaseState);
            final String _tmpDeveloperPayload;
            _tmpDeveloperPayload = _cursor.getString(_cursorIndexOfDeveloperPayload);
            final String _tmpPurchaseToken;
            _tmpPurchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
            // Fields are passed to the Purchase constructor in table column order, from orderId
            // through purchaseToken.
            _result.add(new Purchase(_tmpOrderId,_tmpPackageName,_tmpProductId,_tmpPurchaseTime,_tmpPurchaseState,_tmpDeveloperPayload,_tmpPurchaseToken));
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even if a row fails to map.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is given back only when this callable is finalized, so repeated
        // subscriptions to the same Maybe reuse one statement.
        _statement.release();
      }
    });
  }
}
