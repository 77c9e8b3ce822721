/*
 * Top-level constants for backups, exposed to Java as MyBaseActivityKt.
 */
@file:JvmName("MyBaseActivityKt")

package com.belmemex.todo

val myFolder = "Taskreminder-backups"
val warningMessage = "Please don't edit this file manually  "
