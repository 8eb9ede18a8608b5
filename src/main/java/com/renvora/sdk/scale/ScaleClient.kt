/*
 * Handles one serial port for one side of the scale. `open` starts the transport, a single-thread
 * reader that feeds received bytes to the stateful `Pc681Protocol` parser, and a watchdog that
 * marks the link stale. Connection state, frames, raw TX/RX bytes and acknowledgements are
 * published through flows. `execute` runs one command at a time. For `Zero`, `Tare` and
 * `Calibrate` it waits on a channel that the reader fills through `pendingAck`. The reader and
 * watchdog check `active` against the port they were started with, so `close` or a new `open`
 * makes them stop acting.
 */
package com.renvora.sdk.scale

import com.renvora.sdk.common.SdkResult
import com.renvora.sdk.scale.model.CommandAcknowledgement
import com.renvora.sdk.scale.model.CommandExecutionStatus
import com.renvora.sdk.scale.model.CommandResult
import com.renvora.sdk.scale.model.RawSerialEvent
import com.renvora.sdk.scale.model.ScaleCommand
import com.renvora.sdk.scale.model.ScaleConnectionState
import com.renvora.sdk.scale.model.ScaleConnectionStatus
import com.renvora.sdk.scale.model.ScaleFrame
import com.renvora.sdk.scale.model.ScaleSide
import com.renvora.sdk.scale.model.SerialConfig
import com.renvora.sdk.scale.model.SerialDirection
import com.renvora.sdk.scale.protocol.Pc681Protocol
import com.renvora.sdk.scale.transport.BoardUartTransport
import com.renvora.sdk.scale.transport.SerialPortException

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 单侧秤客户端。
 *
 * 本类只负责其中一个串口及一侧秤的通信，失败也只影响当前来源状态。
 */
public class ScaleClient(
    public val side: ScaleSide,
) {

    private val parser = Pc681Protocol()
    private val commandMutex = Mutex()
    /**
     * The current port, or null when closed. `readLoop`, `checkStale` and the reader's error path
     * compare it by identity, so loops started for an older port exit or do nothing.
     */
    private val active = AtomicReference<BoardUartTransport?>(null)
    /**
     * Non-null only while `execute` waits for a reply to `Zero`, `Tare` or `Calibrate`; the reader
     * offers each parsed acknowledgement to it.
     */
    private val pendingAck = AtomicReference<Channel<CommandAcknowledgement>?>(null)
    private var reader: ExecutorService? = null
    private var watchdog: ScheduledExecutorService? = null
    /**
     * Baseline for the stale check until the first frame sets `lastFrameAt`.
     */
    private var openedAt = 0L

    private val _state = MutableStateFlow(
        ScaleConnectionState(
            side = side,
            status = ScaleConnectionStatus.DISCONNECTED,
        )
    )
    public val state: StateFlow<ScaleConnectionState> = _state

    /**
     * Every flow here is written with `tryEmit` and the result is ignored, so a value is dropped
     * when slow subscribers fill the extra buffer.
     */
    private val _frames = MutableSharedFlow<ScaleFrame>(extraBufferCapacity = 64)
    public val frames: SharedFlow<ScaleFrame> = _frames

    private val _rawEvents = MutableSharedFlow<RawSerialEvent>(extraBufferCapacity = 256)
    public val rawEvents: SharedFlow<RawSerialEvent> = _rawEvents

    private val _acknowledgements = MutableSharedFlow<CommandAcknowledgement>(extraBufferCapacity = 16)
    public val acknowledgements: SharedFlow<CommandAcknowledgement> = _acknowledgements

    @Synchronized
    public fun open(config: SerialConfig): SdkResult<ScaleConnectionState> {
        // Closing first tears down any earlier port, reader and watchdog, so calling `open` twice
        // in a row is a reopen.
        close()
        updateState(ScaleConnectionStatus.CONNECTING, config)
        return try {
            val port = BoardUartTransport.open(config)
            active.set(port)
            parser.reset()
            openedAt = System.currentTimeMillis()
            reader = Executors.newSingleThreadExecutor().also {
                it.execute { readLoop(port) }
            }
            // The first check runs 500 ms after opening and then every 500 ms after each check
            // finishes.
            watchdog = Executors.newSingleThreadScheduledExecutor().also { executor ->
                executor.scheduleWithFixedDelay(
                    { checkStale(port) },
                    500L,
                    500L,
                    TimeUnit.MILLISECONDS,
                )
            }
            updateState(ScaleConnectionStatus.OPEN, config)
            // Status stays OPEN until the reader parses a frame and switches it to RECEIVING.
            SdkResult.success(_state.value, "串口已打开，等待重量数据")
        } catch (error: SerialPortException) {
            failState(error.errorCode, error.message ?: "串口打开失败")
            SdkResult.failure(error.errorCode, error.message ?: "串口打开失败")
        } catch (error: Throwable) {
            failState("SERIAL_OPEN_FAILED", error.message ?: "串口打开失败")
            SdkResult.failure("SERIAL_OPEN_FAILED", error.message ?: "串口打开失败")
        }
    }

    @Synchronized
    public fun close(): SdkResult<Unit> {
        // Clearing `active` first makes the reader's identity check fail, so an exception raised
        // by closing the port is not reported as a read failure.
        val port = active.getAndSet(null)
        // Closing the channel wakes a suspended `receive` in `execute`, which then returns through
        // its generic `Throwable` branch.
        pendingAck.getAndSet(null)?.close()
        runCatching { port?.close() }
        reader?.shutdownNow()
        watchdog?.shutdownNow()
        reader = null
        watchdog = null
        parser.reset()
        // This resets the whole state, dropping the serial config, `lastFrameAt` and any error.
        _state.value = ScaleConnectionState(side = side, status = ScaleConnectionStatus.DISCONNECTED)
        return SdkResult.success(message = "已关闭")
    }

    /**
     * The mutex keeps at most one command in flight, so `pendingAck` never has to hold more than
     * one channel.
     */
    public suspend fun execute(command: ScaleCommand): CommandResult = commandMutex.withLock {
        val port = active.get()
            ?: return CommandResult(side, CommandExecutionStatus.ERROR, "SERIAL_NOT_CONNECTED", "秤盘串口未连接")
        val bytes = try {
            parser.encode(command)
        } catch (error: IllegalArgumentException) {
            return CommandResult(
                side = side,
                status = CommandExecutionStatus.ERROR,
                code = "COMMAND_UNSUPPORTED",
                message = error.message ?: "命令不受支持",
            )
        }
        // Any other command returns SENT right after the write, without waiting for a reply.
        val expectsAck = command is ScaleCommand.Zero ||
            command is ScaleCommand.Tare ||
            command is ScaleCommand.Calibrate
        // 容量为 1 的通道：写出命令后、开始等待前到达的应答也能投递
        val ackChannel = if (expectsAck) {
            Channel<CommandAcknowledgement>(1).also { pendingAck.set(it) }
        } else {
            null
        }
        return try {
            port.write(bytes)
            _rawEvents.tryEmit(RawSerialEvent(side, SerialDirection.TX, bytes, bytes.toHex()))
            if (ackChannel == null) {
                CommandResult(side, CommandExecutionStatus.SENT, "OK", "命令已发送；该命令没有执行应答")
            } else {
                // Returns null if no acknowledgement arrives within 2500 ms.
                val ack = withTimeoutOrNull(COMMAND_TIMEOUT_MS) { ackChannel.receive() }
                if (ack == null) {
                    CommandResult(side, CommandExecutionStatus.TIMEOUT, "COMMAND_TIMEOUT", "已发送，但等待设备应答超时")
                } else {
                    if (ack.success) {
                        CommandResult(side, CommandExecutionStatus.ACKNOWLEDGED, "OK", "设备已确认执行成功")
                    } else {
                        // A failed acknowledgement is reported with the device's own code.
                        CommandResult(side, CommandExecutionStatus.FAILED, "COMMAND_REJECTED", "设备返回失败：${ack.code}")
                    }
                }
            }
        } catch (_: TimeoutCancellationException) {
            CommandResult(side, CommandExecutionStatus.TIMEOUT, "COMMAND_TIMEOUT", "等待设备应答超时")
        } catch (error: Throwable) {
            CommandResult(side, CommandExecutionStatus.ERROR, "SERIAL_WRITE_FAILED", error.message ?: "命令发送失败")
        } finally {
            // This runs on every path, so acknowledgements that arrive late are no longer routed
            // to this call.
            pendingAck.set(null)
            ackChannel?.close()
        }
    }

    private fun readLoop(port: BoardUartTransport) {
        // Each read takes at most 512 bytes; the parser receives the bytes one chunk at a time and
        // keeps its state between calls until `reset`.
        val buffer = ByteArray(512)
        try {
            while (active.get() === port && !Thread.currentThread().isInterrupted) {
                val read = port.read(buffer)
                // A read of zero or fewer bytes loops again straight away, with no delay.
                if (read <= 0) continue
                val bytes = buffer.copyOf(read)
                val receivedAt = System.currentTimeMillis()
                _rawEvents.tryEmit(RawSerialEvent(side, SerialDirection.RX, bytes, bytes.toHex(), receivedAt))
                val parsed = parser.append(bytes, side, receivedAt)
                // Each frame sets RECEIVING and clears any error, which is also how a STALE link
                // recovers.
                parsed.frames.forEach { frame ->
                    _state.value = _state.value.copy(
                        status = ScaleConnectionStatus.RECEIVING,
                        lastFrameAt = receivedAt,
                        errorCode = null,
                        message = "",
                        timestamp = receivedAt,
                    )
                    _frames.tryEmit(frame)
                }
                parsed.acknowledgements.forEach { ack ->
                    _acknowledgements.tryEmit(ack)
                    // The channel holds one acknowledgement, so one that arrives before `execute`
                    // starts to wait still reaches it; it is also published on `acknowledgements`.
                    pendingAck.get()?.trySend(ack)
                }
            }
        } catch (error: Throwable) {
            // A failure is reported only if this port is still current; errors after `close` or a
            // reopen are ignored.
            if (active.get() === port) {
                failState("SERIAL_READ_FAILED", error.message ?: "串口读取失败")
                runCatching { port.close() }
                // `compareAndSet` leaves alone any port that a newer `open` has already installed.
                active.compareAndSet(port, null)
            }
        }
    }

    private fun checkStale(port: BoardUartTransport) {
        if (active.get() !== port) return
        // Example: opened at 10000 with no frames; a check at 12500 sees 2500 > 2000 and sets
        // STALE. Given the 500 ms period, STALE appears between 2000 and 2500 ms after the last
        // frame, and it is written only once.
        // update retries on a state changed meanwhile, so a frame recorded during the check wins.
        _state.update { current ->
            val last = current.lastFrameAt.takeIf { it > 0L } ?: openedAt
            if (System.currentTimeMillis() - last > STALE_TIMEOUT_MS && current.status != ScaleConnectionStatus.STALE) {
                current.copy(
                    status = ScaleConnectionStatus.STALE,
                    message = "超过 ${STALE_TIMEOUT_MS}ms 未收到有效帧",
                )
            } else current
        }
    }

    /**
     * This builds a fresh state, so the error, message and `lastFrameAt` from the previous state
     * are not kept.
     */
    private fun updateState(status: ScaleConnectionStatus, config: SerialConfig) {
        _state.value = ScaleConnectionState(
            side = side,
            status = status,
            effectiveConfig = config,
        )
    }

    /**
     * Unlike `updateState`, this keeps the serial config and `lastFrameAt`.
     */
    private fun failState(code: String, message: String) {
        _state.value = _state.value.copy(
            status = ScaleConnectionStatus.ERROR,
            errorCode = code,
            message = message,
        )
    }

    /**
     * Example: bytes 0x01 and -1 give "01 FF"; masking with 0xff keeps negative bytes from
     * sign-extending.
     */
    private fun ByteArray.toHex(): String =
        joinToString(separator = " ") { byte -> "%02X".format(byte.toInt() and 0xff) }

    companion object {
        private const val COMMAND_TIMEOUT_MS = 2_500L
        private const val STALE_TIMEOUT_MS = 2_000L
    }
}
