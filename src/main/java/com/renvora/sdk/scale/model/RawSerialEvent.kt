/*
 * Records bytes crossing one side's serial link in a given direction, plus a hex string.
 */
package com.renvora.sdk.scale.model

data class RawSerialEvent(
    val side: ScaleSide,
    val direction: SerialDirection,
    val bytes: ByteArray,
    val hex: String,
    val timestamp: Long = System.currentTimeMillis()
)
