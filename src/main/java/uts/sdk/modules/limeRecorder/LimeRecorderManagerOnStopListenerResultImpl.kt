/*
 * Concrete stop result; all three values are required constructor arguments assigned in init to
 * the lateinit overrides, so each is set after construction.
 */
package uts.sdk.modules.limeRecorder

open class LimeRecorderManagerOnStopListenerResultImpl(
    duration: Number,
    fileSize: Number,
    tempFilePath: String
): LimeRecorderManagerOnStopListenerResult {
    override lateinit var duration: Number
    override lateinit var fileSize: Number
    override lateinit var tempFilePath: String

    init {
        this.duration = duration
        this.fileSize = fileSize
        this.tempFilePath = tempFilePath
    }
}
