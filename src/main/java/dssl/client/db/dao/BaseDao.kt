/*
 * Generic Room DAO base that entity DAOs extend to get insert, update and delete calls in single,
 * vararg and collection forms, with SQL generated for each concrete entity type.
 */
package dssl.client.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

/**
 * Базовый интерфейс для DAO, в который вынесены часто используемые методы
 */
@Dao
interface BaseDao<T> {

    /**
     * REPLACE deletes any row with a clashing key and inserts the new one. The returned Long is
     * the inserted rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: T): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg entities: T): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entities: Collection<T>): List<Long>

    /**
     * IGNORE keeps an existing row with the same key and returns -1 for that entity, so only new
     * rows are added.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIfEmpty(entity: T): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIfEmpty(vararg entities: T): List<Long>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIfEmpty(entities: Collection<T>): List<Long>

    /**
     * Rows are matched by primary key, and an entity with no matching row changes nothing.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(entity: T)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(vararg entities: T)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(entities: Collection<T>)

    /**
     * Matches rows by primary key, and absent rows are skipped.
     */
    @Delete
    fun remove(entity: T)

    @Delete
    fun remove(vararg entities: T)

    @Delete
    fun remove(entities: Collection<T>)
}
