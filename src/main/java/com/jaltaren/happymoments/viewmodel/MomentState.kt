package com.jaltaren.happymoments.viewmodel

import com.jaltaren.happymoments.data.MomentEntity

/**
 * What the screen shows: the listed moments and the add/edit dialog's form.
 */
data class MomentState(
    val moments: List<MomentEntity> = emptyList(),
    val note: String = "",
    val imagePath: String = "",
    val takenAt: Long? = null,
    val showDialog: Boolean = false,
    val editingMoment: MomentEntity? = null,
    val searchQuery: String = "",
    val location: String? = null
)
