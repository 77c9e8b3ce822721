// Stand-in for Google Drive's OpenFileCallback, called by DriveResourceClient.openFile.
// Only the members this app implements.
package com.google.android.gms.drive.events

import com.google.android.gms.drive.DriveContents

abstract class OpenFileCallback {
    abstract fun onProgress(bytesDownloaded: Long, bytesExpected: Long)
    abstract fun onContents(driveContents: DriveContents)
    abstract fun onError(e: Exception)
}
