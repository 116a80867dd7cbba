/*
 * Per-frame payload with optional buffer and base64 fields; isLastFrame is marked @JsonNotNull and
 * defaults to false.
 */
package uts.sdk.modules.limeRecorder

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LimeRecorderManagerOnFrameRecordedListenerResult(
    var frameBuffer: ArrayBuffer? = null,
    var base64: String? = null,
    @JsonNotNull
    var isLastFrame: Boolean = false
) : UTSObject() {
}
