package com.belmemex.todo

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * Copies the app's database file to a folder and back.
 */
class SQLiteImporterExporter(private val context: Context, private val dbName: String) {

    var exportListener: ExportListener? = null
    var importListener: ImportListener? = null

    interface ExportListener {
        fun onSuccess(message: String?)
        fun onFailure(exception: Exception?)
    }

    interface ImportListener {
        fun onSuccess(message: String?)
        fun onFailure(exception: Exception?)
    }

    fun exportDataBase(path: String) {
        try {
            val database = context.getDatabasePath(dbName)
            // Moves what is still in the write-ahead log into the file that is copied.
            SQLiteDatabase.openDatabase(database.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
                db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
            }
            val backup = database.copyTo(File(path, dbName), true)
            exportListener?.onSuccess(backup.path)
        } catch (e: Exception) {
            exportListener?.onFailure(e)
        }
    }

    fun importDataBase(path: String) {
        try {
            val database = context.getDatabasePath(dbName)
            // A log left from the replaced database must not be replayed over the restored one.
            for (suffix in arrayOf("-wal", "-shm", "-journal")) File(database.path + suffix).delete()
            File(path, dbName).copyTo(database, true)
            importListener?.onSuccess(database.path)
        } catch (e: Exception) {
            importListener?.onFailure(e)
        }
    }
}
