/*
 * Classifies a checksum as standard, one of four named variants, or invalid.
 */
package com.renvora.sdk.scale.model

enum class ChecksumStatus {
    STANDARD,
    VARIANT_PLUS_3,
    VARIANT_PLUS_10,
    VARIANT_PLUS_35,
    VARIANT_PLUS_42,
    INVALID
}
