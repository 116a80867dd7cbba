/*
 * JSON-backed mirror of the start options, with the same eight nullable, open fields all
 * defaulting to null; the JS proxy copies it into the plain option class.
 */
package uts.sdk.modules.limeRecorder

import io.dcloud.uts.UTSJSONObject

open class LimeRecorderManagerStartOptionJSONObject : UTSJSONObject {
  constructor ()
  open var audioSource: String? = null
  open var duration: Number? = null
  open var encodeBitRate: Number? = null
  open var format: String? = null
  open var frameSize: Number? = null
  open var numberOfChannels: Number? = null
  open var sampleRate: Number? = null
  open var disableFileOutput: Boolean? = null
}
