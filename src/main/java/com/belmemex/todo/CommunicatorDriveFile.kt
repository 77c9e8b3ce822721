package com.belmemex.todo

import android.content.Context

/**
 * Told by DriveFileAdapter which backup row's delete was tapped.
 */
interface CommunicatorDriveFile {
    fun dleteButtonClicked(ctx: Context?, position: String)
}
