// Stand-in for Anko's doAsync / AnkoAsyncContext / uiThread / onComplete: only the members this
// app calls. The task runs on a background thread and its exceptions are logged and dropped;
// uiThread and onComplete post to the main looper and are skipped once the activity is finishing.
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T> internal constructor(internal val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "doAsync").apply { isDaemon = true }
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private fun isGone(receiver: Any?) = receiver is Activity && receiver.isFinishing

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit(Callable<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.w("doAsync", "background task failed", e)
        }
    })
}

/** Runs [f] with the receiver on the main thread; false when the receiver is already gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (isGone(receiver)) return false
    mainHandler.post { if (!isGone(receiver)) f(receiver) }
    return true
}

/** Runs [f] on the main thread with the receiver, or null if it has been collected. */
fun <T> AnkoAsyncContext<T>.onComplete(f: (T?) -> Unit) {
    mainHandler.post {
        val receiver = weakRef.get()
        if (!isGone(receiver)) f(receiver)
    }
}
