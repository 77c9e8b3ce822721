package com.belmemex.todo

/**
 * Every access builds a new DbHelper; none is cached or shared.
 */
private val MainActivity.dbHelper1 get() = DbHelper (this)
