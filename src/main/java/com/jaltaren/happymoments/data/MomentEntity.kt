/*
 * One row of the moments table; id 0 lets Room assign the key, and savedAt defaults to creation
 * time.
 */
package com.jaltaren.happymoments.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "moments")
data class MomentEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val imagePath: String,
    val note: String,
    val takenAt: Long,
    val savedAt: Long = System.currentTimeMillis(),
    val location: String? = null
)
