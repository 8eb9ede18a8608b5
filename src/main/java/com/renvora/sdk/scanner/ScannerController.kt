/*
 * Turns decoded scale frames into scan events held in one StateFlow. accept drops frames with no
 * scan string and repeats of the current value. clear resets the flow to null, so the same barcode
 * can be emitted again.
 */
package com.renvora.sdk.scanner

import com.renvora.sdk.scale.model.ScaleFrame
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Слушатель встроенных сканеров. Принимает готовые декодированные [ScaleFrame]
 * и эмитит [ScanData], когда frame несёт непустой `scanDataString`.
 *
 * Дедупликация: повторный приход того же значения не эмитит новый [ScanData].
 */
class ScannerController {

    private val _scanData = MutableStateFlow<ScanData?>(null)
    val scanData: StateFlow<ScanData?> = _scanData

    fun accept(frame: ScaleFrame) {
        if (frame.scanDataLength <= 0) return
        val value = frame.scanDataString
        if (value.isEmpty()) return
        if (_scanData.value?.value == value) return

        // Each raw byte is masked to 0..255 and written as two uppercase hex digits, so byte -1
        // becomes "FF".
        _scanData.value = ScanData(
            value = value,
            length = frame.scanDataLength,
            source = frame.side,
            rawFrameHex = frame.rawData.joinToString("") { "%02X".format(it.toInt() and 0xFF) },
            timestamp = frame.timestamp,
        )
    }

    fun clear() {
        _scanData.value = null
    }
}
