package uts.sdk.modules.limeRecorder

import java.nio.ByteBuffer

object Base64Utils {
    /**
     * Base64 (NO_WRAP, as the last frame is encoded) of the bytes from the buffer's position to its
     * limit; the buffer's position is left where it was.
     */
    fun byteBufferToBase64(buffer: ByteBuffer): String {
        val bytes = ByteArray(buffer.remaining())
        buffer.duplicate().get(bytes)
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
    }
}
