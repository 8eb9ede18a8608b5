/*
 * Records one side's command reply with its raw bytes, timestamped at construction by default.
 */
package com.renvora.sdk.scale.model

data class CommandAcknowledgement(
    val side: ScaleSide,
    val success: Boolean,
    val code: String,
    val rawData: ByteArray,
    val timestamp: Long = System.currentTimeMillis()
)
