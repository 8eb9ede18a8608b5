/*
 * Pairs a failure message with a string code naming the serial failure kind.
 */
package com.renvora.sdk.scale.transport

internal class SerialPortException(
    val errorCode: String,
    message: String,
) : Exception(message)
