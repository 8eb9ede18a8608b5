package com.renvora.sdk.scanner

import com.renvora.sdk.scale.model.ScaleSide

/**
 * Последнее успешно распарсенное сканирование.
 *
 * @param value       строка штрих-кода из frame.
 * @param length      значение scanDataLength из frame.
 * @param source      side (LEFT/RIGHT), в чьём frame пришёл штрих-код.
 * @param rawFrameHex hex сырого frame.
 */
data class ScanData(
    val value: String,
    val length: Int,
    val source: ScaleSide,
    val rawFrameHex: String,
    val timestamp: Long = System.currentTimeMillis(),
)
