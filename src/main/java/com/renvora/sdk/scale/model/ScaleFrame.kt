/*
 * Holds one decoded weight reading as unsigned magnitudes with separate sign flags; the derived
 * properties rebuild the signed net, gross and tare values from them.
 */
package com.renvora.sdk.scale.model

/**
 * Scale weight frame for a single serial channel.
 * [netWeightGrams] is the unsigned absolute value; [netNegative] carries its sign.
 * Tare weight = gross − net (signed).
 */
data class ScaleFrame(
    val side: ScaleSide,
    val protocol: String,
    val commandFrame: String,
    val netWeightGrams: Int,
    val grossWeightGrams: Int,
    val netNegative: Boolean,
    val grossNegative: Boolean,
    val overloaded: Boolean?,
    val zero: Boolean?,
    val tared: Boolean?,
    val stable: Boolean?,
    val temperatureCelsius: Int,
    val scanDataLength: Int,
    val scanData: ByteArray,
    val checksumStatus: ChecksumStatus,
    val rawData: ByteArray,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Restores the sign, for example netWeightGrams 250 with netNegative true gives -250.
     */
    val weightGrams: Int
        get() = if (netNegative) -netWeightGrams else netWeightGrams

    val signedGrossWeightGrams: Int
        get() = if (grossNegative) -grossWeightGrams else grossWeightGrams

    /**
     * Example: signed gross 1200 and signed net 1000 give a tare of 200.
     */
    val tareWeightGrams: Int
        get() = signedGrossWeightGrams - weightGrams

    /**
     * Any status other than INVALID counts as valid.
     */
    val checksumValid: Boolean
        get() = checksumStatus != ChecksumStatus.INVALID

    /**
     * Decodes the whole scanData array as UTF-8 on every access, without consulting
     * scanDataLength.
     */
    val scanDataString: String
        get() = String(scanData, Charsets.UTF_8)
}
