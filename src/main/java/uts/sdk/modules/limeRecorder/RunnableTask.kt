/*
 * Adapts a Kotlin lambda to Runnable, so run invokes the stored callback.
 */
package uts.sdk.modules.limeRecorder

open class RunnableTask : Runnable {
  private var callback: (() -> Unit)?
  constructor (callback: () -> Unit) {
    this.callback = callback
  }

  override fun run() {
    this.callback?.invoke()
  }
}
