/*
 * Carries the outcome of an SDK call as an ok flag, a code, a message, optional data and its
 * creation time.
 */
package com.renvora.sdk.common

data class SdkResult<T>(
    val ok: Boolean,
    val code: String,
    val message: String,
    val data: T? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * A success always has code "OK".
         */
        fun <T> success(data: T? = null, message: String = "") =
            SdkResult(ok = true, code = "OK", message = message, data = data)

        /**
         * A failure always carries null data.
         */
        fun <T> failure(code: String, message: String) =
            SdkResult<T>(ok = false, code = code, message = message)
    }
}
