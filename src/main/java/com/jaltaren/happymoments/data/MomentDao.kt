/*
 * Room access to the moments table: both queries return Flows that re-emit on table changes,
 * newest takenAt first, while the suspend writes change rows.
 */
package com.jaltaren.happymoments.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MomentDao {
    @Query("SELECT * FROM moments ORDER BY takenAt DESC")
    fun getMoments(): Flow<List<MomentEntity>>

    /**
     * This is a substring match on note: percent or underscore in query act as wildcards, and an
     * empty query matches every row.
     */
    @Query("SELECT * FROM moments WHERE note LIKE '%' || :query || '%' ORDER BY takenAt DESC")
    fun searchMoments(query: String): Flow<List<MomentEntity>>

    /**
     * REPLACE turns an insert with an existing id into an overwrite.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(moment: MomentEntity)

    @Delete
    suspend fun delete(moment: MomentEntity)
}
