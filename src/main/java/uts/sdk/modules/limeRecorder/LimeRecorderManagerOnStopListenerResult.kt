/*
 * Stop event result: recording duration, file size and temporary file path.
 */
package uts.sdk.modules.limeRecorder

interface LimeRecorderManagerOnStopListenerResult {
    var duration: Number
    var fileSize: Number
    var tempFilePath: String
}
