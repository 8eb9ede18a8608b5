/*
 * The six states a scale link can report, from disconnected to error.
 */
package com.renvora.sdk.scale.model

enum class ScaleConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    OPEN,
    RECEIVING,
    STALE,
    ERROR
}
