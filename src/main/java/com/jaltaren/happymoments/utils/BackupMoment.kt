package com.jaltaren.happymoments.utils

import kotlinx.serialization.Serializable

/**
 * One moment in a backup's moments.json; imageFile is the name of its entry under images/.
 */
@Serializable
data class BackupMoment(
    val imageFile: String,
    val note: String,
    val takenAt: Long,
    val savedAt: Long,
    val location: String? = null
)
