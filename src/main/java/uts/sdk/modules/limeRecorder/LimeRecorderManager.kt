/*
 * Contract for a recorder controller: start (with or without options), pause, resume, cancel and
 * stop drive the recording, and each on method takes a listener for one event, with a matching
 * argument-free off method. Stop and frame events get their own result types; the others get an
 * error-message result.
 */
package uts.sdk.modules.limeRecorder

import java.io.IOException

interface LimeRecorderManager {
    fun start()
    fun start(options: LimeRecorderManagerStartOption?)
    fun pause()
    fun resume()
    fun cancel()
    fun onCancel(listener: (res: LimeGeneralCallbackResult) -> Unit)
    fun offCancel()
    /**
     * Stop is the only control call declared to throw IOException or InterruptedException, so Java
     * callers must handle them.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun stop()
    fun onStart(listener: (result: LimeGeneralCallbackResult) -> Unit)
    fun onStop(listener: (result: LimeRecorderManagerOnStopListenerResult) -> Unit)
    fun offStart()
    fun onPause(listener: (res: LimeGeneralCallbackResult) -> Unit)
    fun offPause()
    fun offStop()
    fun onFrameRecorded(listener: (result: LimeRecorderManagerOnFrameRecordedListenerResult) -> Unit)
    fun offFrameRecorded()
    fun onResume(listener: (res: LimeGeneralCallbackResult) -> Unit)
    fun offResume()
    fun onError(listener: (result: LimeGeneralCallbackResult) -> Unit)
    fun offError()
}
