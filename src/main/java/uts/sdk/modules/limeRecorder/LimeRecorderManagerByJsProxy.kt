/*
 * Adapts a recorder manager for JavaScript callers: each ByJs method forwards to the wrapped
 * instance, turning the JSON start options into a plain option object and JS callbacks into Kotlin
 * function listeners. A callback's wrapper is built once and stored in its fnJS field, so
 * registering the same callback again hands the manager the same function object. Every off method
 * forwards with no listener argument.
 */
package uts.sdk.modules.limeRecorder

import io.dcloud.uts.UTSCallback
import java.io.IOException

open class LimeRecorderManagerByJsProxy {
  /**
   * The wrapped manager, set once in the constructor; every method below forwards to it.
   */
  lateinit var __instance: LimeRecorderManager
  constructor (ins: LimeRecorderManager) {
    this.__instance = ins
  }

  fun startByJs() {
    this.__instance.start()
  }

  /**
   * A null options object is passed on as null; otherwise its eight fields are copied positionally
   * into a start option, so their order must match that class's constructor.
   */
  fun startByJs(options: LimeRecorderManagerStartOptionJSONObject?) {
    this.__instance.start(options?.let { LimeRecorderManagerStartOption(
      it.audioSource,
      it.duration,
      it.encodeBitRate,
      it.format,
      it.frameSize,
      it.numberOfChannels,
      it.sampleRate,
      it.disableFileOutput,
    ) })
  }

  fun pauseByJs() {
    this.__instance.pause()
  }

  fun resumeByJs() {
    this.__instance.resume()
  }

  fun cancelByJs() {
    this.__instance.cancel()
  }

  fun onCancelByJs(listener: UTSCallback) {
    val manager = this.__instance
    // Wrap the JS callback once and keep the wrapper on the callback object
    if (listener.fnJS == null) {
      listener.fnJS = fun(result: LimeGeneralCallbackResult) {
        listener.invoke(result)
      }
    }
    manager.onCancel(listener.fnJS as (res: LimeGeneralCallbackResult) -> Unit)
  }

  fun offCancelByJs() {
    this.__instance.offCancel()
  }

  /**
   * Declares the same checked exceptions as the manager's stop, which pass through here uncaught.
   */
  @Throws(IOException::class, InterruptedException::class)
  fun stopByJs() {
    this.__instance.stop()
  }

  fun offStopByJs() {
    this.__instance.offStop()
  }

  fun onStartByJs(listener: UTSCallback) {
    val manager = this.__instance
    if (listener.fnJS == null) {
      listener.fnJS = fun(result: LimeGeneralCallbackResult) {
        listener.invoke(result)
      }
    }
    manager.onStart(listener.fnJS as (result: LimeGeneralCallbackResult) -> Unit)
  }

  fun offStartByJs() {
    this.__instance.offStart()
  }

  fun onPauseByJs(listener: UTSCallback) {
    val manager = this.__instance
    if (listener.fnJS == null) {
      listener.fnJS = fun(result: LimeGeneralCallbackResult) {
        listener.invoke(result)
      }
    }
    manager.onPause(listener.fnJS as (res: LimeGeneralCallbackResult) -> Unit)
  }

  fun offPauseByJs() {
    this.__instance.offPause()
  }

  fun onStopByJs(listener: UTSCallback) {
    val manager = this.__instance
    if (listener.fnJS == null) {
      // The stored wrapper's parameter type is fixed by whichever on method built it first, so one
      // callback object should only be registered with on methods sharing a result type.
      listener.fnJS = fun(result: LimeRecorderManagerOnStopListenerResult) {
        listener.invoke(result)
      }
    }
    manager.onStop(listener.fnJS as (result: LimeRecorderManagerOnStopListenerResult) -> Unit)
  }

  fun onFrameRecordedByJs(listener: UTSCallback) {
    val manager = this.__instance
    if (listener.fnJS == null) {
      listener.fnJS = fun(result: LimeRecorderManagerOnFrameRecordedListenerResult) {
        listener.invoke(result)
      }
    }
    manager.onFrameRecorded(listener.fnJS as (result: LimeRecorderManagerOnFrameRecordedListenerResult) -> Unit)
  }

  fun offFrameRecordedByJs() {
    this.__instance.offFrameRecorded()
  }

  fun onResumeByJs(listener: UTSCallback) {
    val manager = this.__instance
    if (listener.fnJS == null) {
      listener.fnJS = fun(result: LimeGeneralCallbackResult) {
        listener.invoke(result)
      }
    }
    manager.onResume(listener.fnJS as (res: LimeGeneralCallbackResult) -> Unit)
  }

  fun offResumeByJs() {
    this.__instance.offResume()
  }

  fun onErrorByJs(listener: UTSCallback) {
    val manager = this.__instance
    if (listener.fnJS == null) {
      listener.fnJS = fun(result: LimeGeneralCallbackResult) {
        listener.invoke(result)
      }
    }
    manager.onError(listener.fnJS as (result: LimeGeneralCallbackResult) -> Unit)
  }

  fun offErrorByJs() {
    this.__instance.offError()
  }
}
