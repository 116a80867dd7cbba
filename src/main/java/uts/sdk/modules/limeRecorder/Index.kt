/*
 * Lazily creates one shared recorder manager kept in a global; the JS entry wraps that same
 * instance in a proxy and returns the bridge's registration integer.
 */
package uts.sdk.modules.limeRecorder

import io.dcloud.uts.UTSBridge

var globalRecorderManager : LimeRecorderManager? = null

fun getRecorderManager() : LimeRecorderManager {
    if (globalRecorderManager == null) {
        globalRecorderManager = RecorderManagerImpl()
    }
    return globalRecorderManager!!
}

fun getRecorderManagerByJs() : Int {
    val recorderManager = getRecorderManager()
    return UTSBridge.registerJavaScriptClassInstance(LimeRecorderManagerByJsProxy(recorderManager))
}
