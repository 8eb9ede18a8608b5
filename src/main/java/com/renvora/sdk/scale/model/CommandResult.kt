package com.renvora.sdk.scale.model

/**
 * Result of a command sent to a scale side.
 */
data class CommandResult(
    val side: ScaleSide,
    val status: CommandExecutionStatus,
    val code: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis()
)
