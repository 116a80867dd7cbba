/*
 * Concrete error-message result; the constructor argument is assigned to the lateinit property in
 * init.
 */
package uts.sdk.modules.limeRecorder

open class LimeGeneralCallbackResultImpl(
    errMsg: String
): LimeGeneralCallbackResult {
    override lateinit var errMsg: String

    init {
        this.errMsg = errMsg
    }
}
