/*
 * Bundles two scale clients, a scanner and an LED controller built on the right scale, and
 * forwards every frame either scale emits into the scanner through coroutines started at
 * construction. Opening either scale is refused once release has run, while closing is always
 * passed straight through. Release is one-shot: it closes the LEDs and both scales, then cancels
 * the forwarding coroutines.
 */
package com.renvora.sdk

import com.renvora.sdk.common.SdkResult
import com.renvora.sdk.led.LedController
import com.renvora.sdk.scale.ScaleClient
import com.renvora.sdk.scale.model.ScaleConnectionState
import com.renvora.sdk.scale.model.ScaleSide
import com.renvora.sdk.scale.model.SerialConfig
import com.renvora.sdk.scanner.ScannerController
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class RenvoRaSdk {

    val rightScale = ScaleClient(ScaleSide.RIGHT)
    val leftScale = ScaleClient(ScaleSide.LEFT)
    val scanner = ScannerController()
    val leds = LedController(rightScale)

    /**
     * SupervisorJob keeps one collector's failure from cancelling the other scale's forwarding.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val released = AtomicBoolean(false)

    init {
        // Forward frames from both scales to the scanner.
        scope.launch {
            rightScale.frames.collect { scanner.accept(it) }
        }
        scope.launch {
            leftScale.frames.collect { scanner.accept(it) }
        }
    }

    fun openRight(config: SerialConfig = SerialConfig.right()): SdkResult<ScaleConnectionState> {
        // After release, this returns a failure without touching the client, so a released SDK
        // cannot reopen a port.
        if (released.get()) return SdkResult.failure("SDK_RELEASED", "SDK 已释放")
        return rightScale.open(config)
    }

    fun openLeft(config: SerialConfig = SerialConfig.left()): SdkResult<ScaleConnectionState> {
        if (released.get()) return SdkResult.failure("SDK_RELEASED", "SDK 已释放")
        return leftScale.open(config)
    }

    fun closeRight(): SdkResult<Unit> = rightScale.close()

    fun closeLeft(): SdkResult<Unit> = leftScale.close()

    fun release() {
        // compareAndSet lets only the first caller proceed, so repeated or concurrent calls return
        // immediately.
        if (!released.compareAndSet(false, true)) return
        leds.close()
        rightScale.close()
        leftScale.close()
        // Cancelling last stops both frame collectors after the scales are closed.
        scope.cancel()
    }

    companion object {
        const val VERSION = "1.0.0"
    }
}
