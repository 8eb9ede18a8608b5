/*
 * Tests Pc681Protocol.append, which takes serial bytes for one side and returns decoded frames,
 * acknowledgements and error strings. Bytes not yet decoded carry over to the next call on the
 * same instance. A local builder assembles frames byte by byte, so each test can vary weights,
 * flag count, temperature, barcode, start marker and checksum.
 */
package com.renvora.sdk.scale.protocol

import com.renvora.sdk.scale.model.ChecksumStatus
import com.renvora.sdk.scale.model.ScaleSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Pc681ProtocolTest {

    /**
     * Builds a PC681 frame: '>', LF LF (or CR for a short frame), net, gross, sign and state flags,
     * temperature, barcode length and bytes, checksum, '<'.
     */
    private fun frame(
        net: Int,
        gross: Int,
        flags: String,
        barcode: String,
        checksumOffset: Int = 0,
        start: String = "\n\n",
        temperature: Int = 25,
    ): ByteArray {
        // The body is the start marker, 7-digit net, 7-digit gross and flag digits. Then come
        // temperature as two little-endian bytes, a 2-digit barcode length and the barcode. The
        // default long frame with no barcode is 29 bytes.
        val body = "$start%07d%07d$flags".format(net, gross).toByteArray() +
            byteArrayOf(temperature.toByte(), (temperature shr 8).toByte()) +
            "%02d$barcode".format(barcode.length).toByteArray()
        // The checksum is the byte sum of the body only, mod 256, plus the offset. For example,
        // offset 3 yields a frame the decoder names VARIANT_PLUS_3.
        val sum = (body.sumOf { it.toInt() and 0xff } + checksumOffset) and 0xff
        return byteArrayOf('>'.code.toByte()) + body + byteArrayOf(sum.toByte(), '<'.code.toByte())
    }

    @Test
    fun decodesWeightsFlagsAndBarcode() {
        val out = Pc681Protocol().append(frame(250, 1200, "100101", "6901234567892"), ScaleSide.LEFT, 42L)
        val decoded = out.frames.single()
        // The first flag marks net negative, so net 250 reads −250. Tare is gross minus signed
        // net: 1200 − (−250) = 1450.
        assertEquals(listOf(250, 1200, -250, 1450), listOf(decoded.netWeightGrams, decoded.grossWeightGrams, decoded.weightGrams, decoded.tareWeightGrams))
        // The six flags are read in this order from "100101".
        assertEquals(listOf(true, false, false, true, false, true), listOf(decoded.netNegative, decoded.grossNegative, decoded.overloaded, decoded.zero, decoded.tared, decoded.stable))
        assertEquals(25, decoded.temperatureCelsius)
        assertEquals("6901234567892", decoded.scanDataString)
        assertEquals(13, decoded.scanDataLength)
        assertEquals(ChecksumStatus.STANDARD, decoded.checksumStatus)
        // commandFrame is the hex of the start marker, "0A0A" for LF LF.
        assertEquals(listOf(ScaleSide.LEFT, 42L, "0A0A"), listOf(decoded.side, decoded.timestamp, decoded.commandFrame))
        assertEquals(emptyList<String>(), out.errors)
    }

    @Test
    fun joinsSplitReadsAndSplitsJoinedFrames() {
        val protocol = Pc681Protocol()
        val first = frame(100, 100, "000001", "")
        val second = frame(200, 300, "000011", "A1")
        // Two frames joined in one read decode as two.
        assertEquals(2, protocol.append(first + second, ScaleSide.RIGHT).frames.size)
        val whole = first + second
        // Sizes are 29 and 31 bytes. The first 10 bytes give nothing, bytes 10–40 complete the
        // first frame at 29, and the remaining 20 complete the second.
        assertEquals(0, protocol.append(whole.copyOfRange(0, 10), ScaleSide.RIGHT).frames.size)
        assertEquals(listOf(100), protocol.append(whole.copyOfRange(10, 40), ScaleSide.RIGHT).frames.map { it.weightGrams })
        assertEquals(listOf("A1"), protocol.append(whole.copyOfRange(40, whole.size), ScaleSide.RIGHT).frames.map { it.scanDataString })
        // A short frame, starting with a single CR, also survives a split read.
        val short = frame(5, 7, "011001", "42", start = "\r")
        assertEquals(0, protocol.append(short.copyOfRange(0, 10), ScaleSide.RIGHT).frames.size)
        assertEquals(listOf("42"), protocol.append(short.copyOfRange(10, short.size), ScaleSide.RIGHT).frames.map { it.scanDataString })
    }

    @Test
    fun decodesShortFramesWithAndWithoutTheOverloadField() {
        val protocol = Pc681Protocol()
        // Temperature −5 is written as 0xFB 0xFF and decodes back to −5, so it is read as signed
        // 16-bit. The second flag makes the signed gross −7.
        val withOverload = protocol.append(frame(5, 7, "011001", "42", start = "\r", temperature = -5), ScaleSide.RIGHT).frames.single()
        assertEquals(listOf(5, -7, true, false, true), listOf(withOverload.weightGrams, withOverload.signedGrossWeightGrams, withOverload.overloaded, withOverload.zero, withOverload.stable))
        assertEquals(listOf(-5, "42", "0D"), listOf(withOverload.temperatureCelsius, withOverload.scanDataString, withOverload.commandFrame))
        // With only five flags there is no overload field, so overloaded is null and "00010" reads
        // as tared.
        val withoutOverload = protocol.append(frame(5, 7, "00010", "", start = "\r"), ScaleSide.RIGHT).frames.single()
        assertEquals(listOf(null, false, true, false, 25), listOf(withoutOverload.overloaded, withoutOverload.zero, withoutOverload.tared, withoutOverload.stable, withoutOverload.temperatureCelsius))
    }

    @Test
    fun namesChecksumVariantsAndReportsAnInvalidOne() {
        val protocol = Pc681Protocol()
        // Offsets 3, 10, 35 and 42 are accepted as named variants, while offset 7 still yields a
        // frame marked INVALID.
        val statuses = listOf(3, 10, 35, 42, 7).map { offset ->
            protocol.append(frame(1, 1, "000001", "", checksumOffset = offset), ScaleSide.RIGHT).frames.single().checksumStatus
        }
        assertEquals(listOf(ChecksumStatus.VARIANT_PLUS_3, ChecksumStatus.VARIANT_PLUS_10, ChecksumStatus.VARIANT_PLUS_35, ChecksumStatus.VARIANT_PLUS_42, ChecksumStatus.INVALID), statuses)
        // A bad checksum also adds exactly one error string to the result.
        assertEquals(listOf("校验和不匹配"), protocol.append(frame(1, 1, "000001", "", checksumOffset = 7), ScaleSide.RIGHT).errors)
    }

    @Test
    fun readsAcknowledgementsInBothDirections() {
        // The first acknowledgement is framed '>'…'<' and the second '<'…'>'. They decode in order
        // as success with code "0" and failure with code "1".
        val acks = Pc681Protocol().append(">EZE00<<eTA10>".toByteArray(), ScaleSide.RIGHT).acknowledgements
        assertEquals(listOf(true to "0", false to "1"), acks.map { it.success to it.code })
    }
}
