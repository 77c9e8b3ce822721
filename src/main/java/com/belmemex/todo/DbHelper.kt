/*
 * Opens the app's SQLite database through SQLiteOpenHelper and wraps reads and writes of the
 * reminder table and the group table. onCreate builds both tables, and onUpgrade adds reminder
 * columns step by step so older schemas reach the current one. Query methods return open cursors,
 * which callers must position and close. Reminder rows are matched by id with a LIKE comparison,
 * and most time filters cut at local midnight today. The group table's create statement comes from
 * getStringCreateGroupSql, which is defined outside the class.
 */
package com.belmemex.todo

import android.app.AlarmManager
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.jetbrains.anko.toast
import java.util.Calendar

class DbHelper(internal var context: Context) : SQLiteOpenHelper(context, DbInfo.DB_NAME, null, DbInfo.DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase?) {
        // Any exception while creating tables is caught and shown as a toast instead of
        // propagating.
        try {
            db!!.execSQL(getStringCreateSql())
            db.execSQL(getStringCreateGroupSql())
        } catch (e : Exception){
            context.toast(e.message.toString())
        }

    }

    /**
     * Each block runs when the upgrade spans its version, so going from 1 to 6 runs all five
     * blocks in order, while 3 to 6 runs only the last three. Rows that already exist get each
     * column's DEFAULT, for example Alarm.on for the alarm-turn column.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (newVersion>=2 && oldVersion == 1){
            db?.execSQL("ALTER TABLE " + DbInfo.TABLE_NAME + " ADD COLUMN " + DbInfo.COLUMN_NOTE + " TEXT DEFAULT ''")
            db?.execSQL("ALTER TABLE " + DbInfo.TABLE_NAME + " ADD COLUMN " + DbInfo.COLUMN_ALARM_TURN + " TEXT DEFAULT " + " " + "'${Alarm.on}'"+"")
        }
        if (newVersion>=3 && oldVersion<=2){
            db?.execSQL("ALTER TABLE " + DbInfo.TABLE_NAME + " ADD COLUMN " + DbInfo.COLUMN_RINGCOUNT + " INTEGER DEFAULT 0")
        }
        if (newVersion>=4 && oldVersion<=3){
            db?.execSQL("ALTER TABLE " + DbInfo.TABLE_NAME + " ADD COLUMN " + DbInfo.COLUMN_SNOZE_TIME + " TEXT DEFAULT ''")
        }
        if (newVersion>=5 && oldVersion<=4){
            db?.execSQL("ALTER TABLE " + DbInfo.TABLE_NAME + " ADD COLUMN " + DbInfo.COLUMN_IMAGE + " TEXT DEFAULT ''")
        }
        if (newVersion>=6 && oldVersion<=5){
            db?.execSQL("ALTER TABLE " + DbInfo.TABLE_NAME + " ADD COLUMN " + DbInfo.COLUMN_SUBTASK + " TEXT DEFAULT ''")
        }
    }

    fun insertRecord(db: SQLiteDatabase, cv: ContentValues): Boolean {
        val insert = db.insert(DbInfo.TABLE_NAME, null, cv)
        // SQLiteDatabase.insert returns -1 on failure, so a positive row id means success. The
        // caller supplies the database.
        return insert > 0
    }

    fun insertGroup(groupname : String): Boolean {
        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put(DbGroup.COLUMN_GROUP,groupname)
        // The group name is the primary key, so inserting a duplicate fails inside insert, which
        // returns -1, and this method returns false.
        val insert = db.insert(DbGroup.TABLE_NAME,null,cv)
        return insert > 0
    }

    fun getAllGroup(): Cursor {
        val db = this.readableDatabase
        // All group rows in no set order. The caller closes the cursor.
        val cursor = db.query(
            DbGroup.TABLE_NAME, null,
            null, null, null, null, null)

        return cursor
    }
    fun getLastRecordIdDb():String{
        val db = this.readableDatabase
        var cursor = db.query(DbInfo.TABLE_NAME,
            arrayOf(DbInfo.COLUMN_ID),null,null,null,null,null)
        // With no ORDER BY, "last" is whatever row SQLite returns last. On an empty table
        // moveToLast returns false and the getString call throws.
        cursor.moveToLast()

        val id = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_ID))
        cursor.close()
        return id
    }






    fun deleteRecorde(id: String): Boolean {
        val db = this.writableDatabase
        val where = DbInfo.COLUMN_ID + " like ?"
        val whereArg = arrayOf(id)
        val delete = db.delete(DbInfo.TABLE_NAME, where, whereArg)
        // True when at least one row was removed.
        return delete > 0
    }

    fun getRecorde(id: String): Cursor {
        val db = this.writableDatabase
        val where = DbInfo.COLUMN_ID + " like ?"
        val whereArg = arrayOf(id)
        val cursor = db.query(DbInfo.TABLE_NAME, null,
            where, whereArg, null, null, null)
        // The cursor starts before the first row; callers such as AlarmTrigerReciver call
        // moveToFirst, read, then close it.
        return cursor
    }


    fun updateRecorde(id: String, cv: ContentValues): Boolean {
        val db = this.writableDatabase
        val where = DbInfo.COLUMN_ID + " like ?"
        val whereArg = arrayOf(id)
        val update = db.update(DbInfo.TABLE_NAME, cv, where, whereArg)
        // True when at least one row changed.
        return update > 0
    }



    fun getAllData(filter: String, forcount:Boolean = true, statusGroup : String): Cursor {
        val current = Calendar.getInstance()
        // Truncates now to local midnight today, so 15:42:10 becomes 00:00:00 of the same date.
        current.set(Calendar.MILLISECOND,0)
        current.set(Calendar.SECOND, 0)
        current.set(Calendar.MINUTE, 0)
        current.set(Calendar.HOUR_OF_DAY, 0)
        val timeNow = current.timeInMillis

        var select = DbInfo.COLUMN_GROUP + " like ? and " + DbInfo.COLUMN_STATUS +
                " not like ? and " + DbInfo.COLUMN_TIME + " > ?"

        // By default this matches the filter group, excludes done rows, and keeps times after
        // today's midnight. With forcount false the status condition is dropped.
        var selectArgs = arrayOf(filter, Status.done, timeNow.toString())
        if (!forcount){
            select =  DbInfo.COLUMN_GROUP + " like ? and " + DbInfo.COLUMN_TIME + " > ?"
            selectArgs = arrayOf(filter, timeNow.toString())

        }

        // For GROUP_ALL, the group condition is replaced by a today-only time window, with a
        // status condition added unless statusGroup is Status.firstRow.
        if (filter == GROUP_ALL){

            val today = current.get(Calendar.DAY_OF_WEEK)
            current.add(Calendar.HOUR_OF_DAY,24)
            // Midnight plus 24 hours minus 1 ms is the last millisecond of today; with midnight at
            // 1,000,000 this gives 87,399,999.
            val todayEnd = current.timeInMillis - 1

            val repeatQuesry = " AND not (COLUMN_REPEAT_TAG like 'Daily' and COLUMN_REPEAT like '%${today}%')"

            if (statusGroup == Status.firstRow){
                select = DbInfo.COLUMN_TIME + "  BETWEEN ? AND ?"

                selectArgs = arrayOf(timeNow.toString(),todayEnd.toString())
            } else {
                select = DbInfo.COLUMN_TIME + "  BETWEEN ? AND ? and "+ DbInfo.COLUMN_STATUS +
                        " like ?"

                selectArgs = arrayOf(timeNow.toString(),todayEnd.toString(),statusGroup)
            }


        }

        val db = this.readableDatabase
        val cursor = db.query(
            DbInfo.TABLE_NAME, null,
            select, selectArgs, null, null, DbInfo.COLUMN_TIME)

        return cursor
    }

    /**
     * Rows of the filter group whose time is before today's midnight, newest first.
     */
    fun getAllDataTillYesterday(filter: String): Cursor {

        val current = Calendar.getInstance()
        current.set(Calendar.MILLISECOND,0)
        current.set(Calendar.SECOND, 0)
        current.set(Calendar.MINUTE, 0)
        current.set(Calendar.HOUR_OF_DAY, 0)
        val timeNow = current.timeInMillis

        val select = DbInfo.COLUMN_TIME + " < ? and " + DbInfo.COLUMN_GROUP +
                " like ?"

        val selectArgs = arrayOf(timeNow.toString(), filter)

        val db = this.readableDatabase
        val cursor = db.query(
            DbInfo.TABLE_NAME, null,
            select, selectArgs, null, null, DbInfo.COLUMN_TIME+" DESC")

        return cursor
    }

    /**
     * Deletes exactly the rows that getAllDataTillYesterday would return for the same filter.
     */
    fun deleteAllDataTillYesterday(filter: String){
        val current = Calendar.getInstance()
        current.set(Calendar.MILLISECOND,0)
        current.set(Calendar.SECOND, 0)
        current.set(Calendar.MINUTE, 0)
        current.set(Calendar.HOUR_OF_DAY, 0)
        val timeNow = current.timeInMillis

        val select = DbInfo.COLUMN_TIME + " < ? and " + DbInfo.COLUMN_GROUP +
                " like ?"

        val selectArgs = arrayOf(timeNow.toString(), filter)

        val db = this.writableDatabase
        db.delete(DbInfo.TABLE_NAME, select, selectArgs)


    }

    fun deleteAll(){
        val db = this.writableDatabase
        // Removes every reminder row. The group table is left as it is.
        db.delete(
            DbInfo.TABLE_NAME,  null, null)
    }

    fun getAll(): Cursor {

        val db = this.readableDatabase
        val cursor = db.query(
            DbInfo.TABLE_NAME, null,
            null, null, null, null, DbInfo.COLUMN_TIME)

        return cursor
    }


    fun getNextTask(): Cursor {
        // Uses the current instant, not midnight, so the first row is the soonest future reminder
        // that is not done.
        val now = Calendar.getInstance().timeInMillis.toString()
        val select = DbInfo.COLUMN_TIME + " > ? and "+ DbInfo.COLUMN_STATUS +
                " not like ?"

        val selectArgs = arrayOf(now, Status.done)

        val db = this.readableDatabase
        val cursor = db.query(
            DbInfo.TABLE_NAME, null,
            select, selectArgs, null, null, DbInfo.COLUMN_TIME)

        return cursor
    }







    /**
     * Moves a row's stored time forward by whole days, using the database the caller passes in.
     */
    private fun upDateRecordItem(db:SQLiteDatabase,nextDayOffset:Int,id:String,time:String){
        val where = DbInfo.COLUMN_ID + " like ?"
        val whereArg = arrayOf(id)
        var cv = ContentValues()
        // INTERVAL_DAY is a Long, so the product is too. As an Int, 25 days (2,160,000,000 ms) would
        // overflow. Example: an offset of 2 adds 172,800,000.
        val newTime = time.toLong() + (nextDayOffset*AlarmManager.INTERVAL_DAY)
        cv.put(DbInfo.COLUMN_TIME,newTime)
        db.update(DbInfo.TABLE_NAME, cv, where, whereArg)

    }

}

/**
 * The group name is the primary key, so it cannot be null and each name appears once.
 */
fun getStringCreateGroupSql() : String{
    return "create table " + DbGroup.TABLE_NAME + " (" +
            DbGroup.COLUMN_GROUP+ " TEXT PRIMARY KEY NOT NULL)"

}
