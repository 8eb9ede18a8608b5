/*
 * Identifies which of the two scale positions a frame or connection state belongs to.
 */
package com.renvora.sdk.scale.model

/**
 * Scale position side.
 */
enum class ScaleSide {
    RIGHT,
    LEFT
}
