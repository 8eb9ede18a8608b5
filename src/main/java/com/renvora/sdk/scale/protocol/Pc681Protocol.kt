/*
 * Splits a byte stream from one serial side into scale data frames and command acknowledgements,
 * and encodes outgoing commands. Each append call adds the new bytes to a buffer kept between
 * calls. It then repeatedly looks for a reverse acknowledgement, a '>'-headed acknowledgement or a
 * data frame at the front. Complete units are removed and returned, and an incomplete tail stays
 * buffered for the next call. Unrecognised bytes are dropped one at a time, so the scan can resync
 * on a later header, and reset empties the pending bytes.
 */
package com.renvora.sdk.scale.protocol

import com.renvora.sdk.scale.model.ChecksumStatus
import com.renvora.sdk.scale.model.CommandAcknowledgement
import com.renvora.sdk.scale.model.ScaleCommand
import com.renvora.sdk.scale.model.ScaleFrame
import com.renvora.sdk.scale.model.ScaleSide

/**
 * 将单侧串口的粘包、分包或混合帧流拆分为确定性的数据帧和命令回应。
 * 该状态只保存半包数据，因此左右秤必须使用独立实例。
 */
class Pc681Protocol {
    /**
     * Result of one append call; errors holds messages for rejected or suspect frames, and parsing
     * carries on past each of them.
     */
    data class ParseOutput(
        val frames: List<ScaleFrame> = emptyList(),
        val acknowledgements: List<CommandAcknowledgement> = emptyList(),
        val errors: List<String> = emptyList()
    )

    /**
     * Unconsumed bytes carried between append calls; asciiInt reads it by default, so its offsets
     * assume a header has already been moved to index 0.
     */
    private val buffer = mutableListOf<Byte>()

    /** 将命令编码为 ASCII 字节负载。 */
    fun encode(command: ScaleCommand): ByteArray = when (command) {
        ScaleCommand.Zero -> framed("ZER")
        ScaleCommand.Tare -> framed("TAR")
        is ScaleCommand.SetFrequency -> {
            // Only the five intervals in RATE_BY_INTERVAL are accepted, e.g. 200ms sends FRQ=5;
            // this command is sent without header, checksum or footer.
            val rate = RATE_BY_INTERVAL[command.intervalMs]
                ?: throw IllegalArgumentException("仅支持 50/100/150/200/250ms")
            "FASTSET:{FRQ=$rate}".toByteArray(Charsets.US_ASCII)
        }
        is ScaleCommand.Calibrate -> {
            require(command.weightKg in 1..9999) { "标定重量范围为 1～9999kg" }
            // The weight is zero-padded to four digits, e.g. 25kg encodes the body "ICAL0025".
            framed("ICAL%04d".format(command.weightKg))
        }
        is ScaleCommand.SetColor -> {
            require(command.brightness in 0..100) { "秤体亮度范围为 0～100" }
            // Brightness is padded to three digits after the color code, e.g. 5 becomes "005".
            framed("RGB${command.color.code}${command.brightness.toString().padStart(3, '0')}")
        }
    }

    /** 追加一次串口数据读取结果，并返回本次新完成的帧。 */
    fun append(
        bytes: ByteArray,
        side: ScaleSide,
        timestamp: Long = System.currentTimeMillis()
    ): ParseOutput {
        buffer += bytes.toList()
        val frames = mutableListOf<ScaleFrame>()
        val acknowledgements = mutableListOf<CommandAcknowledgement>()
        val errors = mutableListOf<String>()

        // Each pass consumes one whole unit or a single byte, or breaks to wait for more data.
        while (buffer.isNotEmpty()) {
            val headerIndex = buffer.indexOf(HEADER)
            val footerIndex = buffer.indexOf(FOOTER)
            // 反向回应：以 '<' 开头、以 '>' 结尾
            if (footerIndex >= 0 && (headerIndex < 0 || footerIndex < headerIndex) &&
                footerIndex + 1 < buffer.size && (buffer[footerIndex + 1] == 'e'.code.toByte() || buffer[footerIndex + 1] == 'E'.code.toByte())
            ) {
                // A reverse acknowledgement needs 7 bytes from the '<'; if they are not all here,
                // stop and wait rather than discard them. When it completes, any bytes before the
                // '<' are dropped with it.
                if (buffer.size < footerIndex + ACK_LENGTH) break
                val ack = buffer.subList(footerIndex, footerIndex + ACK_LENGTH).toByteArray()
                // Only a '>' in the last position makes this an acknowledgement; otherwise fall
                // through to header scanning.
                if (ack[6] == HEADER) {
                    // The result code sits at offset 4; '0' counts as success, and any other
                    // character is reported as a failure with the code kept.
                    val code = ack[4].toInt().toChar().toString()
                    acknowledgements += CommandAcknowledgement(side, code == "0", code, ack, timestamp)
                    repeat(footerIndex + ACK_LENGTH) { buffer.removeAt(0) }
                    continue
                }
            }

            val header = buffer.indexOf(HEADER)
            // With no header, nothing buffered can start a frame, so everything is dropped except a
            // trailing '<' that may open a reverse acknowledgement still arriving.
            if (header < 0) { buffer.subList(0, buffer.size - if (buffer.last() == FOOTER) 1 else 0).clear(); break }
            repeat(header) { buffer.removeAt(0) }
            // The byte after the header is needed to choose the frame type.
            if (buffer.size < 2) break

            when (buffer[1]) {
                'e'.code.toByte(), 'E'.code.toByte() -> {
                    if (buffer.size < ACK_LENGTH) break
                    val ack = buffer.take(ACK_LENGTH).toByteArray()
                    // A wrong 7th byte means this '>' did not start an acknowledgement, so drop
                    // only it and rescan.
                    if (ack[6] != FOOTER) { buffer.removeAt(0); continue }
                    val code = ack[4].toInt().toChar().toString()
                    acknowledgements += CommandAcknowledgement(side, code == "0", code, ack, timestamp)
                    repeat(ACK_LENGTH) { buffer.removeAt(0) }
                }
                '\n'.code.toByte(), '\r'.code.toByte() -> {
                    // A '\r' right after the header marks a short frame; a normal frame needs '\n'
                    // followed by '\n' or '\r'.
                    val short = buffer[1] == '\r'.code.toByte()
                    if (!short && buffer.size < 3) break
                    if (!short && buffer[2] != '\n'.code.toByte() && buffer[2] != '\r'.code.toByte()) {
                        buffer.removeAt(0); continue
                    }
                    // The layout is chosen from the barcode length field, so wait until it has
                    // arrived rather than drop a frame split before it.
                    if (buffer.size < BASE_LENGTH - if (short) 3 else 2) break
                    // 短帧可能少 1 或 2 字节：优先取扫码长度与帧尾 0x3C 都吻合的偏移，否则取仍在等待数据的偏移。
                    val skew = if (!short) 0 else listOf(-1, -2).firstOrNull { skew ->
                        val scanLength = asciiInt(25 + skew, 2)
                        // Example: with skew -1 and scan length 12, the frame spans 40 bytes and
                        // byte 39 must be '<'.
                        scanLength != null && buffer.size >= BASE_LENGTH + skew + scanLength &&
                            buffer[BASE_LENGTH + skew + scanLength - 1] == FOOTER
                    } ?: listOf(-1, -2).firstOrNull { skew ->
                        val scanLength = asciiInt(25 + skew, 2)
                        scanLength != null && buffer.size < BASE_LENGTH + skew + scanLength
                    }
                    // Neither skew gives a usable two-digit length, so no short layout fits.
                    if (skew == null) {
                        errors += "短帧长度或帧尾不匹配"
                        buffer.removeAt(0); continue
                    }
                    // Frame length is 29 bytes plus the barcode, reduced by the skew; a normal
                    // frame with scan length 12 is 41 bytes.
                    val packetBase = BASE_LENGTH + skew
                    val scanLength = asciiInt(25 + skew, 2)
                    if (scanLength == null) { errors += "扫码长度不是两位十进制数"; buffer.removeAt(0); continue }
                    val fullLength = packetBase + scanLength
                    // The frame is incomplete, so keep it buffered and wait.
                    if (buffer.size < fullLength) break
                    val frame = buffer.take(fullLength).toByteArray()
                    if (frame[frame.size - 1] != FOOTER) {
                        errors += "帧尾不匹配"; buffer.removeAt(0); continue
                    }
                    // 短帧的数值字段左移一位；少 2 字节的短帧缺少电池字段，状态块再左移一位。
                    val valueSkew = if (short) -1 else 0
                    val net = asciiInt(3 + valueSkew, 7, frame.toList())
                    val gross = asciiInt(10 + valueSkew, 7, frame.toList())
                    if (net == null || gross == null) {
                        // Unparseable weights drop the whole frame, whereas length and footer
                        // errors drop only the header byte.
                        errors += "重量字段不是七位十进制数"; repeat(fullLength) { buffer.removeAt(0) }; continue
                    }
                    // The sum covers the bytes after the header up to, but not including, the
                    // checksum byte and the footer.
                    val expectedSum = frame.copyOfRange(1, frame.size - 2).sumOf { it.toInt() and 0xff } and 0xff
                    val actualSum = frame[fullLength - 2].toInt() and 0xff
                    // The mod-256 gap selects a known variant, e.g. expected 250 and received 4
                    // give 10, which is VARIANT_PLUS_10. Any other gap is INVALID.
                    val checksum = when ((actualSum - expectedSum) and 0xff) {
                        0 -> ChecksumStatus.STANDARD
                        3 -> ChecksumStatus.VARIANT_PLUS_3
                        10 -> ChecksumStatus.VARIANT_PLUS_10
                        35 -> ChecksumStatus.VARIANT_PLUS_35
                        42 -> ChecksumStatus.VARIANT_PLUS_42
                        else -> ChecksumStatus.INVALID
                    }
                    val scanStart = 27 + skew
                    // Skew -2 (packetBase 27) shifts the state fields by two positions, and skew
                    // -1 shifts them by one.
                    val stateSkew = when { skew < 0 && packetBase == 27 -> -2; skew < 0 -> -1; else -> 0 }
                    frames += ScaleFrame(
                        side = side,
                        protocol = "PC681",
                        commandFrame = if (skew < 0) "0D" else "%02X%02X".format(frame[1], frame[2]),
                        netWeightGrams = net,
                        grossWeightGrams = gross,
                        netNegative = frame[17 + valueSkew] == '1'.code.toByte(),
                        grossNegative = frame[18 + valueSkew] == '1'.code.toByte(),
                        overloaded = if (packetBase == 27) null else frame[19 + valueSkew].flag(),
                        zero = frame[20 + stateSkew].flag(),
                        tared = frame[21 + stateSkew].flag(),
                        stable = frame[22 + stateSkew].flag(),
                        temperatureCelsius = ((frame[24 + stateSkew].toInt() and 0xff) shl 8 or (frame[23 + stateSkew].toInt() and 0xff)).toShort().toInt(),
                        scanDataLength = scanLength,
                        scanData = frame.copyOfRange(scanStart, scanStart + scanLength),
                        checksumStatus = checksum,
                        rawData = frame,
                        timestamp = timestamp
                    )
                    // An invalid checksum still yields the frame, with an error reported alongside
                    // it.
                    if (checksum == ChecksumStatus.INVALID) errors += "校验和不匹配"
                    repeat(fullLength) { buffer.removeAt(0) }
                }
                else -> buffer.removeAt(0)
            }
        }
        // While a partial frame is pending, only the newest 8192 bytes are kept.
        if (buffer.size > MAX_BUFFER) buffer.subList(0, buffer.size - MAX_BUFFER).clear()
        return ParseOutput(frames, acknowledgements, errors)
    }

    /**
     * Discards the pending half packet, so the next append starts from new bytes only.
     */
    fun reset() = buffer.clear()

    private fun asciiInt(offset: Int, length: Int, source: List<Byte> = buffer): Int? {
        // Returns null when the field runs past the end or its text is not an integer.
        if (source.size < offset + length) return null
        return source.subList(offset, offset + length).toByteArray().toString(Charsets.US_ASCII).toIntOrNull()
    }

    /**
     * Maps ASCII '0' and '1' to false and true; any other byte becomes null.
     */
    private fun Byte.flag(): Boolean? = when (this) {
        '0'.code.toByte() -> false
        '1'.code.toByte() -> true
        else -> null
    }

    private fun framed(body: String): ByteArray {
        val payload = body.toByteArray(Charsets.US_ASCII)
        // The payload bytes are summed mod 256 without the header, matching the range the decoder
        // checks.
        val checksum = payload.sumOf { it.toInt() and 0xff } and 0xff
        return byteArrayOf(HEADER) + payload + byteArrayOf(checksum.toByte(), FOOTER)
    }

    companion object {
        private const val HEADER = '>'.code.toByte()
        private const val FOOTER = '<'.code.toByte()
        private const val ACK_LENGTH = 7
        private const val BASE_LENGTH = 29
        private const val MAX_BUFFER = 8192
        /**
         * The keys are the only intervals encode accepts.
         */
        private val RATE_BY_INTERVAL = mapOf(50 to 20, 100 to 10, 150 to 6, 200 to 5, 250 to 4)
    }
}
