package com.renvora.sdk.scale.protocol

import com.renvora.sdk.scale.model.ChecksumStatus
import com.renvora.sdk.scale.model.ScaleSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Pc681ProtocolTest {

    /** Builds a normal PC681 frame: '>' LF LF, net, gross, sign and state flags, temperature, barcode, checksum, '<'. */
    private fun frame(net: Int, gross: Int, flags: String, barcode: String, checksumOffset: Int = 0): ByteArray {
        val body = "\n\n%07d%07d$flags".format(net, gross).toByteArray() + byteArrayOf(25, 0) +
            "%02d$barcode".format(barcode.length).toByteArray()
        val sum = (body.sumOf { it.toInt() and 0xff } + checksumOffset) and 0xff
        return byteArrayOf('>'.code.toByte()) + body + byteArrayOf(sum.toByte(), '<'.code.toByte())
    }

    @Test
    fun decodesWeightsFlagsAndBarcode() {
        val out = Pc681Protocol().append(frame(250, 1200, "100101", "6901234567892"), ScaleSide.LEFT, 42L)
        val decoded = out.frames.single()
        assertEquals(listOf(250, 1200, -250, 1450), listOf(decoded.netWeightGrams, decoded.grossWeightGrams, decoded.weightGrams, decoded.tareWeightGrams))
        assertEquals(listOf(true, false, false, true, false, true), listOf(decoded.netNegative, decoded.grossNegative, decoded.overloaded, decoded.zero, decoded.tared, decoded.stable))
        assertEquals(25, decoded.temperatureCelsius)
        assertEquals("6901234567892", decoded.scanDataString)
        assertEquals(13, decoded.scanDataLength)
        assertEquals(ChecksumStatus.STANDARD, decoded.checksumStatus)
        assertEquals(listOf(ScaleSide.LEFT, 42L, "0A0A"), listOf(decoded.side, decoded.timestamp, decoded.commandFrame))
        assertEquals(emptyList<String>(), out.errors)
    }
}
