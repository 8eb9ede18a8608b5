/*
 * Models the commands a scale accepts: zero and tare as argument-free singletons, and three data
 * classes carrying a frequency interval, a calibration weight or a colour with brightness.
 */
package com.renvora.sdk.scale.model

/**
 * Being sealed, it lets a when over commands be exhaustive without an else branch.
 */
sealed class ScaleCommand {
    /**
     * Zero calibration
     */
    data object Zero : ScaleCommand()

    /**
     * Tare calibration
     */
    data object Tare : ScaleCommand()

    /**
     * Set request frequency
     * @param intervalMs Interval in ms
     */
    data class SetFrequency(val intervalMs: Int) : ScaleCommand()

    /**
     * Calibration for a specific weight
     * @param weightKg Weight in kg
     */
    data class Calibrate(val weightKg: Int) : ScaleCommand()

    /**
     * Set color
     * @param color The color to set
     * @param brightness Brightness level
     */
    data class SetColor(val color: ScaleColor, val brightness: Int) : ScaleCommand()
}
