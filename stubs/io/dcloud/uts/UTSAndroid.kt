/*
 * Stand-in for the uni-app UTS runtime: the Android helpers that UTS plug-ins call. The host hands
 * its activity in through setUniActivity.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Runs actions on the main looper ("main") or on background threads (any other name).
 */
class UTSTaskDispatcher(private val main: Boolean) {
    fun async(action: (Any?) -> Unit, param: Any?) {
        if (main) {
            Handler(Looper.getMainLooper()).post { action(param) }
        } else {
            background.execute { action(param) }
        }
    }

    companion object {
        private val background = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "uts-io").apply { isDaemon = true }
        }
    }
}

object UTSAndroid {
    @Volatile
    private var activity: Activity? = null

    @JvmStatic
    fun setUniActivity(activity: Activity?) {
        this.activity = activity
    }

    @JvmStatic
    fun getUniActivity(): Activity? = activity

    /** The app's cache folder, ending in a slash. */
    @JvmStatic
    fun getAppCachePath(): String? = activity?.cacheDir?.absolutePath?.plus("/")

    @JvmStatic
    fun getDispatcher(name: String?): UTSTaskDispatcher = UTSTaskDispatcher(name == "main")

    /**
     * Answers from the permissions that the app holds: success with all of them held, else fail
     * with the ones that are held.
     */
    @JvmStatic
    fun requestSystemPermission(
        context: Activity,
        requestPermission: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit
    ) {
        val granted = UTSArray<String>()
        requestPermission.forEach { permission ->
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.push(permission)
            }
        }
        if (granted.size == requestPermission.size) success(true, granted) else fail(false, granted)
    }
}
