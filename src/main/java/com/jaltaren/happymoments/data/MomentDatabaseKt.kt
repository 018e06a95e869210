@file:JvmName("MomentDatabaseKt")

package com.jaltaren.happymoments.data

import android.content.Context
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun cleanupUnusedImages(context: Context, dao: MomentDao) {
    try {
        val moments = dao.getMoments().firstOrNull()
        val usedPaths = moments?.map { it.imagePath }?.toSet() ?: emptySet()
        
        val imagesDir = context.filesDir
        // listFiles returns null if the directory cannot be read. In that case nothing is deleted.
        val files = imagesDir.listFiles() ?: return
        
        files.forEach { file ->
            if (file.name.startsWith("img_") && !usedPaths.contains(file.absolutePath)) {
                file.delete()
            }
        }
    } catch (e: Exception) {
        // Errors are only printed, so a failed cleanup never blocks startup.
        e.printStackTrace()
    }
}
