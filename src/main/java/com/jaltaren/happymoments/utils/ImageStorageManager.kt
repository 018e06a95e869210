package com.jaltaren.happymoments.utils

import android.content.Context
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

object ImageStorageManager {
    /**
     * Copies the image behind uri into filesDir as an img_ file, which the moment then owns: the
     * start-up cleanup deletes img_ files that no moment points at. Returns its absolute path.
     */
    fun processAndSaveImage(context: Context, uri: Uri): String {
        val file = File(context.filesDir, "img_${System.currentTimeMillis()}")
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file.absolutePath
    }
}

/**
 * The photo's capture time from its EXIF data (DateTimeOriginal, else DateTime), read as local
 * time. Null when the image has neither or cannot be read.
 */
fun getTakenAtFromUri(context: Context, uri: Uri): Long? = try {
    context.contentResolver.openInputStream(uri)?.use { input ->
        val exif = ExifInterface(input)
        val dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
        dateTime?.let { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it)?.time }
    }
} catch (e: Exception) {
    null
}
