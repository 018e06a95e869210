/*
 * Builds the moments database, caches it in a volatile field and starts housekeeping on the
 * caller's scope without waiting for it. The housekeeping deletes img_ files in filesDir that no
 * moment references, then seeds three demo moments when the table is empty.
 */
package com.jaltaren.happymoments.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.jaltaren.happymoments.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

@Database(entities = [MomentEntity::class], version = 1, exportSchema = false)
abstract class MomentDatabase : RoomDatabase() {
    abstract fun momentDao(): MomentDao

    companion object {
        @Volatile
        private var INSTANCE: MomentDatabase? = null

        fun getDatabase(context: Context, scope: CoroutineScope): MomentDatabase {
            return INSTANCE ?: synchronized(this) {
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    MomentDatabase::class.java,
                    "moment_database"
                ).build()
                INSTANCE = instance

                // This runs only on the call that builds the database; later calls return the
                // cached INSTANCE before reaching here.
                scope.launch {
                    val dao = instance.momentDao()
                    
                    // Always check for unused images on startup
                    cleanupUnusedImages(context, dao)

                    // Onboard only if there are no moments yet
                    val moments = dao.getMoments().firstOrNull()
                    // firstOrNull reads just the Flow's first emission, the current rows; null and
                    // an empty list both count as no moments.
                    if (moments.isNullOrEmpty()) {
                        val now = System.currentTimeMillis()
                        // Insert Demo moments with distinct times to ensure order: delete_me > edit_me > fullsize_me
                        // Their images are drawable resources referenced via the drawable: prefix
                        dao.upsert(
                            MomentEntity(
                                id = 1,
                                imagePath = "drawable:deleteme",
                                note = context.getString(R.string.delete_me),
                                takenAt = now + 7
                            )
                        )
                        // With fixed ids 1 to 3 and REPLACE, seeding again overwrites these rows
                        // rather than adding duplicates.
                        dao.upsert(
                            MomentEntity(
                                id = 2,
                                imagePath = "drawable:editme",
                                note = context.getString(R.string.edit_me),
                                takenAt = now + 6
                            )
                        )
                        dao.upsert(
                            MomentEntity(
                                id = 3,
                                imagePath = "drawable:fullscreenme",
                                note = context.getString(R.string.fullsize_me),
                                takenAt = now + 5
                            )
                        )
                    }
                }
                instance
            }
        }
    }
}

/**
 * A file is kept only if its absolute path equals some moment's imagePath, so drawable: paths
 * never protect a file. If no list is read, usedPaths is empty and every img_ file is deleted.
 */
internal suspend fun cleanupUnusedImages(context: Context, dao: MomentDao) {
    try {
        val moments = dao.getMoments().firstOrNull()
        val usedPaths = moments?.map { it.imagePath }?.toSet() ?: emptySet()
        
        val imagesDir = context.filesDir
        // listFiles gives null when the directory cannot be read; then nothing is deleted.
        val files = imagesDir.listFiles() ?: return
        
        files.forEach { file ->
            if (file.name.startsWith("img_") && !usedPaths.contains(file.absolutePath)) {
                file.delete()
            }
        }
    } catch (e: Exception) {
        // Catching here keeps a failed cleanup from ending the coroutine before the demo moments
        // are seeded.
        e.printStackTrace()
    }
}
