/*
 * Names the group table and its one text column.
 */
package com.belmemex.todo

object DbGroup {
    val TABLE_NAME = "GROUPD"
    val COLUMN_GROUP = "COLUMN_GROUP"

}
