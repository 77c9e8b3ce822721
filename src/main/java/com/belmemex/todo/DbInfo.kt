/*
 * Gathers a database name, a table name, that table's column names and an integer version as
 * read-only values in one place, so code building SQL can share one spelling of each.
 */
package com.belmemex.todo

/**
 * These are plain vals, not const, so callers read them through the single object instance instead
 * of having them inlined.
 */
object DbInfo {
    val DB_NAME = "REMINDER_BACKUP"
    val DB_VERSION = 6
    val TABLE_NAME = "REMAINDERDATA"
    val COLUMN_ID = "COLUMN_ID"
    val COLUMN_TEXT = "COLUMN_TEXT"
    val COLUMN_TIME = "COLUMN_TIME"
    val COLUMN_PRIORITY = "COLUMN_PRIORITY"
    val COLUMN_REPEAT_TAG = "COLUMN_REPEAT_TAG"
    val COLUMN_REPEAT = "COLUMN_REPEAT"
    val COLUMN_NOTE= "COLUMN_NOTE"
    val COLUMN_RINGCOUNT = "COLUMN_RINGCOUNT"
    val COLUMN_STATUS = "COLUMN_STATUS"
    val COLUMN_GROUP: String="COLUMN_GROUP"
    val COLUMN_SNOZE_TIME = "COLUMN_SNOZE_TIME"
    val COLUMN_TAG = "COLUMN_TAG"
    val COLUMN_DATA = "COLUMN_DATA"
    val COLUMN_ALARM_TURN = "COLUMN_ALARM_TURN"
    val COLUMN_IMAGE="COLUMN_IMAGE"
    val COLUMN_SUBTASK="COLUMN_SUBTASK"

}
