/*
 * Names the five outcomes a command sent to a scale side can report.
 */
package com.renvora.sdk.scale.model

enum class CommandExecutionStatus {
    SENT,
    ACKNOWLEDGED,
    FAILED,
    TIMEOUT,
    ERROR
}
