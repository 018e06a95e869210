/*
 * Writes moments and their image files into a zip archive at a content URI, and restores them from
 * such an archive into app storage and the database. Export drops moments whose imagePath starts
 * with "drawable:", writes a moments.json entry that names each moment's image by file name only,
 * then adds each image under images/. Import unpacks every entry into a temporary cache folder,
 * reads moments.json from there, copies each listed image into filesDir, upserts one row per
 * moment and then deletes the folder. The two methods share only the Json instance, and a bare
 * file name is the only link between a JSON record and its image entry.
 */
package com.jaltaren.happymoments.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.jaltaren.happymoments.R
import com.jaltaren.happymoments.data.MomentDao
import com.jaltaren.happymoments.data.MomentEntity
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object BackupManager {

    /**
     * ignoreUnknownKeys lets import decode JSON that carries fields BackupMoment does not declare;
     * without it, decoding would throw.
     */
    private val json = Json {

        ignoreUnknownKeys = true

    }

    suspend fun exportBackup(

        context: Context,

        moments: List<MomentEntity>,

        outputUri: Uri

    ) {

        // Filtering happens before both the JSON and the image loop, so an excluded moment appears
        // in neither. For example, of three moments where one path is "drawable:sample", two are
        // exported.
        val realMoments =

            moments.filter {

                !it.imagePath.startsWith(

                    "drawable:"

                )

            }

        // NO moments to export

        if (realMoments.isEmpty()) {

            // When no moments remain, the user sees a toast and no output stream is opened, so
            // nothing is written to the target URI.
            Toast.makeText(

                context,

                context.getString(

                    R.string.no_real_moments_to_export

                ),

                Toast.LENGTH_SHORT

            ).show()

            return

        }

        // If openOutputStream returns null, the whole block is skipped and the method returns
        // without writing anything and without a toast.
        context.contentResolver.openOutputStream(

            outputUri

        )?.use { outputStream ->

            ZipOutputStream(

                outputStream

            ).use { zip ->

                val backupMoments =

                    realMoments.map { moment ->

                        val imageFile =

                            File(

                                moment.imagePath

                            )

                        // Only the file name is stored, not the folder. Import therefore resolves
                        // it against images/ in the archive and against filesDir, and two moments
                        // whose images share a name in different folders point at one entry.
                        BackupMoment(

                            imageFile =

                                imageFile.name,

                            note =

                                moment.note,

                            takenAt =

                                moment.takenAt,

                            savedAt =

                                moment.savedAt,

                            location =

                                moment.location

                        )

                    }

                val jsonText =

                    json.encodeToString(

                        backupMoments

                    )

                // moments.json is written as its own entry before any image, and its entry is
                // closed before the images start.
                zip.putNextEntry(

                    ZipEntry(

                        "moments.json"

                    )

                )

                // Kotlin's toByteArray encodes as UTF-8, which matches the readText call used on
                // import.
                zip.write(

                    jsonText.toByteArray()

                )

                zip.closeEntry()

                // Holds the names already added, because ZipOutputStream throws on a second entry
                // with the same name.
                val writtenImages = mutableSetOf<String>()

                realMoments.forEach {

                    moment ->

                    val imageFile =

                        File(

                            moment.imagePath

                        )

                    // A missing file is skipped without error, but its moment stays in
                    // moments.json. Import later drops that moment because its image entry is
                    // absent. A name already written is not added twice.
                    if (imageFile.exists() && writtenImages.add(imageFile.name)) {

                        zip.putNextEntry(

                            ZipEntry(

                                "images/" +

                                        imageFile.name

                            )

                        )

                        // Each image's input stream is closed after its copy, while the zip stream
                        // stays open for the next entry.
                        FileInputStream(

                            imageFile

                        ).use { input ->

                            input.copyTo(

                                zip

                            )

                        }

                        zip.closeEntry()

                    }

                }

            }

        }

    }

    /**
     * Existing database rows are left in place; each restored moment is upserted with id 0. The
     * method throws IllegalStateException when the archive yields no usable moments.json.
     */
    suspend fun importBackup(

        context: Context,

        uri: Uri,

        dao: MomentDao

    ) {

        Log.d(

            "IMPORT",

            "Starting import"

        )

        // Clearing the folder first means leftover files from an earlier run cannot satisfy the
        // missing-image check below.
        val restoreDir =

            File(

                context.cacheDir,

                "restore_temp"

            )

        if (restoreDir.exists()) {

            restoreDir.deleteRecursively()

        }

        restoreDir.mkdirs()

        // Stays empty unless an entry named exactly moments.json is read. If the archive holds
        // that name more than once, the last one wins.
        var backupJson =

            ""

        // A null stream skips extraction, so backupJson stays blank and the check further down
        // throws.
        context.contentResolver.openInputStream(

            uri

        )?.use { inputStream ->

            ZipInputStream(

                inputStream

            ).use { zip ->

                var entry =

                    zip.nextEntry

                while (entry != null) {

                    Log.d(

                        "IMPORT",

                        "ZIP ENTRY: " + entry.name

                    )

                    // The entry name is resolved under restoreDir; a name like "../x" resolves
                    // outside it and is caught by the canonical-path check.
                    val file =

                        File(

                            restoreDir,

                            entry.name

                        )

                    // Skip entries that would be extracted outside the restore directory
                    if (!file.canonicalPath.startsWith(

                            restoreDir.canonicalPath + File.separator

                        )
                    ) {

                        Log.e(

                            "IMPORT",

                            "Skipping entry outside restore dir: " + entry.name

                        )

                        zip.closeEntry()

                        entry =

                            zip.nextEntry

                        continue

                    }

                    if (entry.isDirectory) {

                        file.mkdirs()

                    } else {

                        file.parentFile?.mkdirs()

                        file.outputStream().use { output ->

                            val buffer =

                                ByteArray(

                                    4096

                                )

                            // zip.read returns -1 at the end of the current entry, so this loop
                            // copies exactly one entry's bytes.
                            while (true) {

                                val read =

                                    zip.read(

                                        buffer

                                    )

                                if (read <= 0) {

                                    break

                                }

                                output.write(

                                    buffer,

                                    0,

                                    read

                                )

                            }

                        }

                    }

                    // Only a top-level entry matches; "sub/moments.json" is extracted but not read
                    // as the backup data.
                    if (entry.name == "moments.json") {

                        backupJson =

                            file.readText()

                        Log.d(

                            "IMPORT",

                            "JSON FOUND"

                        )

                        Log.d(

                            "IMPORT",

                            backupJson

                        )

                    }

                    zip.closeEntry()

                    entry =

                        zip.nextEntry

                }

            }

        }

        // Blank covers both a missing entry and one containing only whitespace.
        if (backupJson.isBlank()) {

            Log.e(

                "IMPORT",

                "moments.json is EMPTY"

            )

            throw IllegalStateException(

                "Backup file is invalid"

            )

        }

        // Malformed JSON makes decodeFromString throw, and that exception propagates to the
        // caller.
        val moments =

            json.decodeFromString<

                    List<BackupMoment>

                    >(

                backupJson

            )

        Log.d(

            "IMPORT",

            "Parsed moments: " +

                    moments.size

        )

        moments.forEach { backupMoment ->

            Log.d(

                "IMPORT",

                "Restoring: " +

                        backupMoment.imageFile

            )

            // The images/ prefix mirrors the entry path that export writes.
            val extractedImage =

                File(

                    restoreDir,

                    "images/" +

                            backupMoment.imageFile

                )

            // A moment without its image is skipped and never inserted, while the loop goes on
            // with the rest.
            if (!extractedImage.exists()) {

                Log.e(

                    "IMPORT",

                    "Missing image file: " +

                            extractedImage.absolutePath

                )

                return@forEach

            }

            // The comparison below rejects names such as "a/b.jpg" or "../b.jpg", whose canonical
            // parent is not filesDir itself.
            val destination =

                File(

                    context.filesDir,

                    backupMoment.imageFile

                )

            // Only restore images directly into the files directory
            if (destination.canonicalFile.parentFile?.canonicalPath !=

                context.filesDir.canonicalPath

            ) {

                Log.e(

                    "IMPORT",

                    "Invalid image file name: " +

                            backupMoment.imageFile

                )

                return@forEach

            }

            // overwrite = true replaces any file of the same name already in filesDir, so
            // importing the same backup twice rewrites those images.
            extractedImage.copyTo(

                destination,

                overwrite = true

            )

            Log.d(

                "IMPORT",

                "Copied image to: " +

                        destination.absolutePath

            )

            // The new row points at the copy in filesDir, not at the path the moment had when it
            // was exported.
            val entity =

                MomentEntity(

                    id = 0,

                    imagePath =

                        destination.absolutePath,

                    note =

                        backupMoment.note,

                    takenAt =

                        backupMoment.takenAt,

                    savedAt =

                        backupMoment.savedAt,

                    location =

                        backupMoment.location

                )

            dao.upsert(

                entity

            )

            Log.d(

                "IMPORT",

                "Inserted into database"

            )

        }

        Log.d(

            "IMPORT",

            "Import finished"

        )

        // This line runs only after every moment has been processed. If the method throws earlier,
        // the folder stays until the next import clears it at the start.
        restoreDir.deleteRecursively()

    }

}
