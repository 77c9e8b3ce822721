// Stand-in for Google Drive's resource types (DriveId, DriveFolder, DriveFile, DriveContents,
// Metadata, MetadataBuffer, MetadataChangeSet), backing the store in Drive.kt.
// Only the members this app calls.
package com.google.android.gms.drive

import android.os.ParcelFileDescriptor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Date

/**
 * Any id turns into a folder or a file here with no check of its kind, unlike Drive, which throws
 * IllegalStateException when the id is known to be the other kind.
 */
class DriveId internal constructor(internal val id: String) {
    fun asDriveFolder(): DriveFolder = DriveFolder(this)
    fun asDriveFile(): DriveFile = DriveFile(this)
}

class DriveFolder internal constructor(internal val driveId: DriveId)

class DriveFile internal constructor(internal val driveId: DriveId) {
    companion object {
        const val MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY
    }
}

/** A file's bytes: read them from inputStream; bytes written to outputStream go to createFile. */
class DriveContents internal constructor(private val stored: ByteArray) {
    private val written = ByteArrayOutputStream()

    val inputStream: InputStream
        get() = ByteArrayInputStream(stored)

    val outputStream: OutputStream
        get() = written

    internal fun writtenBytes(): ByteArray = written.toByteArray()
}

class Metadata internal constructor(
    val driveId: DriveId,
    internal val parentId: String,
    internal val title: String,
    internal val mimeType: String,
    internal val starred: Boolean,
    /** When the item was created. */
    val createdDate: Date
)

class MetadataBuffer internal constructor(private val items: List<Metadata>) : Iterable<Metadata> {
    val count: Int
        get() = items.size

    operator fun get(index: Int): Metadata = items[index]

    override fun iterator(): Iterator<Metadata> = items.iterator()
}

class MetadataChangeSet private constructor(
    internal val title: String?,
    internal val mimeType: String?,
    internal val starred: Boolean
) {
    class Builder {
        private var title: String? = null
        private var mimeType: String? = null
        private var starred = false

        fun setTitle(title: String): Builder = apply { this.title = title }
        fun setMimeType(mimeType: String): Builder = apply { this.mimeType = mimeType }
        fun setStarred(starred: Boolean): Builder = apply { this.starred = starred }
        fun build(): MetadataChangeSet = MetadataChangeSet(title, mimeType, starred)
    }
}
