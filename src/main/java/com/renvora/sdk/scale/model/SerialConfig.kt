/*
 * Describes a serial port by device path, with defaults of 115200 baud, 8 data bits, no parity and
 * 1 stop bit; the companion factories supply a fixed path for each peripheral.
 */
package com.renvora.sdk.scale.model

/**
 * Serial port configuration for one scale peripheral.
 */
data class SerialConfig(
    val path: String,
    val baudRate: Int = 115200,
    val dataBits: Int = 8,
    val stopBits: Int = 1,
    val parity: SerialParity = SerialParity.NONE
) {
    companion object {
        fun right(): SerialConfig = SerialConfig(path = "/dev/ttyS5")

        fun left(): SerialConfig = SerialConfig(path = "/dev/ttyS7")

        /**
         * The only preset that overrides the default baud rate, using 9600.
         */
        fun upperLed(): SerialConfig =
            SerialConfig(path = "/dev/ttyS4", baudRate = 9600)
    }
}
