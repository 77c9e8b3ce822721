// Stand-in for Google Drive (Drive, DriveClient, DriveResourceClient): a small working store kept
// under the app's own files dir (<filesDir>/drive). Each folder or file is <id>.json (title, mime
// type, starred, parent, creation time); a file's bytes are in <id>.data. Results come back as
// real play-services Tasks. Only the members this app calls.
package com.google.android.gms.drive

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.drive.events.OpenFileCallback
import com.google.android.gms.drive.query.Query
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.util.Date
import java.util.UUID
import org.json.JSONObject

object Drive {
    @JvmField
    val SCOPE_FILE = Scope("https://www.googleapis.com/auth/drive.file")

    @JvmStatic
    fun getDriveClient(context: Context, account: GoogleSignInAccount): DriveClient = DriveClient()

    @JvmStatic
    fun getDriveResourceClient(context: Context, account: GoogleSignInAccount): DriveResourceClient =
        DriveResourceClient(File(context.applicationContext.filesDir, "drive"))
}

/** Nothing of it is used beyond holding it. */
class DriveClient internal constructor()

class DriveResourceClient internal constructor(private val dir: File) {
    private val mainHandler = Handler(Looper.getMainLooper())

    val rootFolder: Task<DriveFolder>
        get() = Tasks.forResult(DriveFolder(DriveId(ROOT)))

    /** [parent] is nullable because the app passes a Task result straight in. */
    fun createFolder(parent: DriveFolder?, changeSet: MetadataChangeSet): Task<DriveFolder> = attempt {
        requireNotNull(parent) { "No parent folder" }
        DriveFolder(DriveId(store(parent, changeSet, FOLDER_MIME_TYPE, null)))
    }

    fun createContents(): Task<DriveContents> = Tasks.forResult(DriveContents(ByteArray(0)))

    /** Commits what was written to [contents]' output stream as the new file's bytes. */
    fun createFile(parent: DriveFolder, changeSet: MetadataChangeSet, contents: DriveContents?): Task<DriveFile> =
        attempt {
            val bytes = contents?.writtenBytes() ?: ByteArray(0)
            DriveFile(DriveId(store(parent, changeSet, changeSet.mimeType ?: "application/octet-stream", bytes)))
        }

    /** Everything under the root that matches [query]. */
    fun query(query: Query): Task<MetadataBuffer> = attempt {
        MetadataBuffer(all().filter { query.matches(it) })
    }

    /** The direct children of [folder] that match [query]. */
    fun queryChildren(folder: DriveFolder, query: Query): Task<MetadataBuffer> = attempt {
        MetadataBuffer(all().filter { it.parentId == folder.driveId.id && query.matches(it) })
    }

    fun delete(file: DriveFile): Task<Void?> = attempt<Void?> {
        val id = file.driveId.id
        if (!metaFile(id).exists()) throw FileNotFoundException("No Drive item $id")
        remove(id)
        null
    }

    /** Delivers the file's bytes to [callback] on the main looper (onError if it is gone). */
    fun openFile(file: DriveFile, openMode: Int, callback: OpenFileCallback) {
        val data = dataFile(file.driveId.id)
        mainHandler.post {
            val bytes = try {
                data.readBytes()
            } catch (e: Exception) {
                callback.onError(e)
                return@post
            }
            if (bytes.isNotEmpty()) callback.onProgress(bytes.size.toLong(), bytes.size.toLong())
            callback.onContents(DriveContents(bytes))
        }
    }

    private fun <T> attempt(work: () -> T): Task<T> = try {
        Tasks.forResult(work())
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun metaFile(id: String) = File(dir, "$id.json")
    private fun dataFile(id: String) = File(dir, "$id.data")

    /** Writes a new item under [parent] and returns its id. */
    private fun store(parent: DriveFolder, changeSet: MetadataChangeSet, mimeType: String, bytes: ByteArray?): String {
        val parentId = parent.driveId.id
        if (parentId != ROOT && !metaFile(parentId).exists()) throw FileNotFoundException("No Drive folder $parentId")
        dir.mkdirs()
        val id = UUID.randomUUID().toString()
        if (bytes != null) dataFile(id).writeBytes(bytes)
        val json = JSONObject()
            .put("title", changeSet.title ?: "")
            .put("mimeType", mimeType)
            .put("starred", changeSet.starred)
            .put("parent", parentId)
            .put("created", System.currentTimeMillis())
        metaFile(id).writeText(json.toString())
        return id
    }

    /** Removes the item and, for a folder, everything in it. */
    private fun remove(id: String) {
        all().filter { it.parentId == id }.forEach { remove(it.driveId.id) }
        dataFile(id).delete()
        metaFile(id).delete()
    }

    /** Every stored item, oldest first. */
    private fun all(): List<Metadata> {
        val metas = dir.listFiles { f -> f.name.endsWith(".json") } ?: return emptyList()
        return metas.map { f ->
            val json = JSONObject(f.readText())
            Metadata(
                DriveId(f.name.removeSuffix(".json")),
                json.getString("parent"),
                json.getString("title"),
                json.getString("mimeType"),
                json.getBoolean("starred"),
                Date(json.getLong("created"))
            )
        }.sortedWith(compareBy({ it.createdDate }, { it.driveId.id }))
    }

    private companion object {
        const val ROOT = "root"
        const val FOLDER_MIME_TYPE = "application/vnd.google-apps.folder"
    }
}
