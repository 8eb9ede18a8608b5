/*
 * Immutable snapshot of one side's connection status; config and error default to null, and
 * timestamp defaults to construction time.
 */
package com.renvora.sdk.scale.model

data class ScaleConnectionState(
    val side: ScaleSide,
    val status: ScaleConnectionStatus,
    val effectiveConfig: SerialConfig? = null,
    val lastFrameAt: Long = 0L,
    val errorCode: String? = null,
    val message: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
