/*
 * Opens an onboard /dev/ttyS* serial line for raw byte I/O after checking the config, rejecting
 * device nodes owned by reserved IDs, applying line settings with stty and reading them back to
 * confirm they took effect. Only open creates an instance. It runs validate, the stat check,
 * configurationArgs through execute, then an `stty -a` readback through verify. It then opens
 * separate input and output streams on the same path. Each failure is raised as a
 * SerialPortException carrying a code string.
 */
package com.renvora.sdk.scale.transport

import android.system.Os
import android.system.StructStat
import com.renvora.sdk.scale.model.SerialConfig
import com.renvora.sdk.scale.model.SerialParity
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

internal class BoardUartTransport private constructor(
    private val input: InputStream,
    private val output: OutputStream,
) {
    /**
     * Not synchronized, unlike write, so concurrent readers would split the incoming bytes between
     * them.
     */
    fun read(buffer: ByteArray): Int = input.read(buffer)

    /**
     * Each write is flushed at once so a command reaches the device without waiting for more data.
     */
    @Synchronized
    fun write(bytes: ByteArray) {
        output.write(bytes)
        output.flush()
    }

    /**
     * Each stream is closed separately, so a failure closing input still lets output close.
     */
    fun close() {
        runCatching { input.close() }
        runCatching { output.close() }
    }

    companion object {
        private const val STTY = "/system/bin/stty"

        fun open(config: SerialConfig): BoardUartTransport {
            validate(config)
            // A missing or inaccessible node makes Os.stat throw; that throw becomes
            // SERIAL_ENDPOINT_NOT_FOUND instead of propagating.
            val stat: StructStat = runCatching { Os.stat(config.path) }.getOrNull()
                ?: throw SerialPortException("SERIAL_ENDPOINT_NOT_FOUND", "串口不存在或不可访问：${config.path}")
            // Device nodes owned by the Bluetooth UID/GIDs are reserved by the system.
            if (stat.st_uid == 1_002 || stat.st_gid == 3_001 || stat.st_gid == 3_002) {
                throw SerialPortException("SERIAL_PORT_RESERVED", "该串口属于蓝牙等系统保留设备：${config.path}")
            }
            // Configuration must exit with status 0 before any readback. On failure, the message
            // is stty's merged output or the timeout text.
            execute(configurationArgs(config)).let { (status, message) ->
                if (status != 0) {
                    throw SerialPortException("SERIAL_LINE_CONFIG_FAILED", "串口参数配置失败：$message")
                }
            }
            // The readback's exit status is ignored. A failed or empty readback has no speed line,
            // so verify reports it.
            execute(listOf(STTY, "-F", config.path, "-a")).second.let { readback ->
                verify(config, readback)?.let {
                    throw SerialPortException("SERIAL_LINE_CONFIG_FAILED", it)
                }
            }
            val input = try {
                FileInputStream(config.path)
            } catch (error: Throwable) {
                throw SerialPortException("SERIAL_OPEN_FAILED", error.message ?: "串口打开失败")
            }
            // If the output side fails, the already open input is closed so its descriptor is not
            // left open.
            val output = try {
                FileOutputStream(config.path)
            } catch (error: Throwable) {
                runCatching { input.close() }
                throw SerialPortException("SERIAL_OPEN_FAILED", error.message ?: "串口写入通道打开失败")
            }
            return BoardUartTransport(input, output)
        }

        private fun validate(config: SerialConfig) {
            // The path must match exactly, so /dev/ttyS0 passes while /dev/ttyUSB0 or /dev/ttyS
            // fails.
            if (!config.path.matches(Regex("/dev/ttyS\\d+"))) {
                throw SerialPortException("SERIAL_CONFIG_UNSUPPORTED", "当前传输仅支持 /dev/ttyS* 板载串口")
            }
            if (config.baudRate !in setOf(1_200, 2_400, 4_800, 9_600, 19_200, 38_400, 57_600, 115_200)) {
                throw SerialPortException("SERIAL_CONFIG_UNSUPPORTED", "不支持的波特率：${config.baudRate}")
            }
            if (config.dataBits !in 5..8 || config.stopBits !in 1..2) {
                throw SerialPortException("SERIAL_CONFIG_UNSUPPORTED", "数据位或停止位不受支持")
            }
        }

        private fun configurationArgs(config: SerialConfig): List<String> = buildList {
            add(STTY)
            add("-F")
            add(config.path)
            add(config.baudRate.toString())
            add("cs${config.dataBits}")
            // With two stop bits this adds cstopb; with any other count it adds -cstopb, which
            // gives one.
            add(if (config.stopBits == 2) "cstopb" else "-cstopb")
            when (config.parity) {
                SerialParity.NONE -> add("-parenb")
                SerialParity.ODD -> {
                    add("parenb")
                    add("parodd")
                }
                SerialParity.EVEN -> {
                    add("parenb")
                    add("-parodd")
                }
            }
            // Raw mode passes bytes unchanged. clocal ignores modem control lines, and -crtscts
            // turns off hardware flow control.
            add("raw")
            add("-echo")
            add("-echoe")
            add("-echok")
            add("clocal")
            add("-crtscts")
            // Non-blocking reads with a 100 ms inter-byte timeout.
            add("min")
            add("0")
            add("time")
            add("1")
        }

        private fun execute(args: List<String>): Pair<Int, String> = runCatching {
            val process = ProcessBuilder(args).redirectErrorStream(true).start()
            // All output is read before waitFor, so the 3-second limit only counts after stty
            // closes its output.
            val output = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText().trim() }
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                -1 to "stty 执行超时"
            } else {
                process.exitValue() to output
            }
        }.getOrElse { -1 to (it.message ?: "无法执行 stty") }

        private fun verify(config: SerialConfig, readback: String): String? {
            // Reads the number from text such as "speed 9600 baud;" as 9600; with no match, the
            // readback counts as unreadable.
            val speed = Regex("speed\\s+(\\d+)\\s+baud").find(readback)
                ?.groupValues
                ?.get(1)
                ?.toIntOrNull()
                ?: return "无法读回串口参数"
            if (speed != config.baudRate) {
                return "波特率未生效：期望 ${config.baudRate}，实际 $speed"
            }
            if (!readback.contains("cs${config.dataBits}")) {
                return "数据位未生效"
            }
            // Anchoring at the start or at whitespace stops "-cstopb" from counting as cstopb.
            val hasTwoStopBits = Regex("(^|\\s)cstopb").containsMatchIn(readback)
            if ((config.stopBits == 2) != hasTwoStopBits) {
                return "停止位未生效"
            }
            when (config.parity) {
                SerialParity.NONE -> if (!readback.contains("-parenb")) return "无校验配置未生效"
                // For ODD and EVEN, only the enabled parenb flag is checked; parodd is not
                // compared.
                SerialParity.ODD, SerialParity.EVEN -> if (!Regex("(^|\\s)parenb").containsMatchIn(readback)) {
                    return "校验位未生效"
                }
            }
            // Null means every checked setting matched the config.
            return null
        }
    }
}
