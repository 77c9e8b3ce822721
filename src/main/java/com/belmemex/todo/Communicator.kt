package com.belmemex.todo

import android.content.Context

/**
 * Told by DynamicGroupAdapeterHorizontal which group was picked.
 */
interface Communicator {
    fun buttonClicked(ctx: Context, groupname: String)
}
