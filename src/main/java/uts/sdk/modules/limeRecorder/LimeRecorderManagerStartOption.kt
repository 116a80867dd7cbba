/*
 * Native start options; every field is nullable and defaults to null, and the JS proxy fills them
 * positionally from the JSON form.
 */
package uts.sdk.modules.limeRecorder

import io.dcloud.uts.UTSObject

open class LimeRecorderManagerStartOption(
    var audioSource: String? = null,
    var duration: Number? = null,
    var encodeBitRate: Number? = null,
    var format: String? = null,
    var frameSize: Number? = null,
    var numberOfChannels: Number? = null,
    var sampleRate: Number? = null,
    var disableFileOutput: Boolean? = null
) : UTSObject() {
}
