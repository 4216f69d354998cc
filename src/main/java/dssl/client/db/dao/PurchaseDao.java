/*
 * Declares the purchase queries added to the shared base operations: delete one row by order id,
 * delete every row, and read all rows as a Maybe.
 */
package dssl.client.db.dao;

import androidx.room.Dao;
import androidx.room.Query;

import dssl.client.billing.Purchase;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface PurchaseDao extends BaseDao<Purchase> {
    @Query("DELETE FROM unconfirmed_purchases WHERE order_id = :orderId")
    void remove(final String orderId);
    @Query("DELETE FROM unconfirmed_purchases")
    void clear();
    @Query("SELECT * FROM unconfirmed_purchases")
    Maybe<List<Purchase>> getAll();
}
