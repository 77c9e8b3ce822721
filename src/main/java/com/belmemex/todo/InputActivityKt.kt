/*
 * Reads the id extra as text; throws when the activity has no extras.
 */
package com.belmemex.todo

private inline val InputActivity.recordId: String
    get() = intent.extras!!.get(Key.id).toString()
