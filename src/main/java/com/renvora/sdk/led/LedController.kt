/*
 * Drives two LED strips: an upper one over its own lazily opened serial port, and a lower one
 * through commands sent by the scale client. Work on the upper port is serialized by a coroutine
 * Mutex. Any failed upper write closes and forgets the port, so the next call reopens it.
 * setBothColors and turnOff handle the upper strip first and stop at the first failure.
 */
package com.renvora.sdk.led

import com.renvora.sdk.common.SdkResult
import com.renvora.sdk.scale.ScaleClient
import com.renvora.sdk.scale.model.CommandExecutionStatus
import com.renvora.sdk.scale.model.ScaleColor
import com.renvora.sdk.scale.model.ScaleCommand
import com.renvora.sdk.scale.model.SerialConfig
import com.renvora.sdk.scale.transport.BoardUartTransport
import com.renvora.sdk.scale.transport.SerialPortException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LedController(
    private val lowerScale: ScaleClient,
) {
    /**
     * Guards upperPort for setUpperColor and turnOff. close() does not take this mutex.
     */
    private val upperMutex = Mutex()
    private var upperPort: BoardUartTransport? = null

    /** Upper LED board has its own serial port, separate from the lower scale port. */
    suspend fun setUpperColor(
        color: ScaleColor,
        brightness: Int,
    ): SdkResult<Unit> = upperMutex.withLock {
        // Capping at 99 keeps the padded value in upperColorCommand exactly two digits.
        if (brightness !in 0..99) {
            return@withLock SdkResult.failure("LED_BRIGHTNESS_INVALID", "上方灯带亮度范围为 0～99")
        }
        try {
            // The port is opened on first use and then reused. closeUpper resets it to null after
            // a failure.
            if (upperPort == null) {
                upperPort = BoardUartTransport.open(SerialConfig.upperLed())
            }
            upperPort?.write(upperColorCommand(color, brightness))
            SdkResult.success(message = "上方灯带命令已发送")
        } catch (error: SerialPortException) {
            closeUpper()
            SdkResult.failure(error.errorCode, error.message ?: "上方灯带命令发送失败")
        } catch (error: Throwable) {
            closeUpper()
            SdkResult.failure("LED_SEND_FAILED", error.message ?: "上方灯带命令发送失败")
        }
    }

    /** Lower LED goes through the scale client: GREEN maps to firmware BLUE, BLUE maps to firmware GREEN, RED maps to RED. */
    suspend fun setLowerColor(
        color: ScaleColor,
        brightness: Int,
    ): SdkResult<Unit> {
        if (brightness !in 0..100) {
            return SdkResult.failure("LED_BRIGHTNESS_INVALID", "下方灯带亮度范围为 0～100")
        }
        // GREEN and BLUE are swapped before sending, so a request for GREEN at 40 is sent as
        // SetColor(BLUE, 40).
        val firmwareColor = when (color) {
            ScaleColor.GREEN -> ScaleColor.BLUE
            ScaleColor.BLUE -> ScaleColor.GREEN
            ScaleColor.RED -> ScaleColor.RED
        }
        val result = lowerScale.execute(ScaleCommand.SetColor(firmwareColor, brightness))
        // Any status other than SENT or ACKNOWLEDGED becomes a failure carrying the client's code
        // and message.
        if (result.status != CommandExecutionStatus.SENT && result.status != CommandExecutionStatus.ACKNOWLEDGED) {
            return SdkResult.failure(result.code, result.message)
        }
        return SdkResult.success(message = "下方灯带命令已发送")
    }

    /**
     * If the upper call fails, the lower strip is never touched. If the lower call fails, the
     * upper colour already sent stays in effect.
     */
    suspend fun setBothColors(
        color: ScaleColor,
        upperBrightness: Int = 99,
        lowerBrightness: Int = 100,
    ): SdkResult<Unit> {
        val upperResult = setUpperColor(color, upperBrightness)
        if (!upperResult.ok) return upperResult
        val lowerResult = setLowerColor(color, lowerBrightness)
        if (!lowerResult.ok) return lowerResult
        return SdkResult.success(message = "上方和下方灯带命令已发送")
    }

    /** Sends the upper LED off command, then sets the lower LED to BLUE brightness 0. */
    suspend fun turnOff(): SdkResult<Unit> = upperMutex.withLock {
        try {
            if (upperPort == null) {
                upperPort = BoardUartTransport.open(SerialConfig.upperLed())
            }
            upperPort?.write("YF_All_Led_Stop_END".toByteArray(Charsets.US_ASCII))
        } catch (error: SerialPortException) {
            closeUpper()
            return@withLock SdkResult.failure(error.errorCode, error.message ?: "上方灯带关闭失败")
        } catch (error: Throwable) {
            closeUpper()
            return@withLock SdkResult.failure("LED_SEND_FAILED", error.message ?: "上方灯带关闭失败")
        }

        // This runs while upperMutex is held. setLowerColor never locks that mutex, so the
        // non-reentrant lock is not taken twice.
        val lowerOff = setLowerColor(ScaleColor.BLUE, 0)
        if (!lowerOff.ok) return@withLock lowerOff
        SdkResult.success(message = "上方和下方灯带关闭命令已发送")
    }

    @Synchronized
    fun close() {
        closeUpper()
    }

    private fun closeUpper() {
        // Errors from close are swallowed, so the field is always cleared.
        runCatching { upperPort?.close() }
        upperPort = null
    }

    private fun upperColorCommand(
        color: ScaleColor,
        brightness: Int,
    ): ByteArray {
        // For example, RED at brightness 7 pads to "07" and gives
        // YF_BrightnessR:07;G:00;B:00;On:00;Off:00_END.
        val value = brightness.toString().padStart(2, '0')
        val (r, g, b) = when (color) {
            ScaleColor.GREEN -> Triple("00", value, "00")
            ScaleColor.BLUE -> Triple("00", "00", value)
            ScaleColor.RED -> Triple(value, "00", "00")
        }
        return "YF_BrightnessR:$r;G:$g;B:$b;On:00;Off:00_END".toByteArray(Charsets.US_ASCII)
    }
}
