/*
 * Result shape holding just an error message, handed to start, pause, resume, cancel and error
 * listeners.
 */
package uts.sdk.modules.limeRecorder

interface LimeGeneralCallbackResult {
    var errMsg: String
}
