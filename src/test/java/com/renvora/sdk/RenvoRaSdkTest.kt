package com.renvora.sdk

import com.renvora.sdk.scale.model.ChecksumStatus
import com.renvora.sdk.scale.model.CommandExecutionStatus
import com.renvora.sdk.scale.model.ScaleColor
import com.renvora.sdk.scale.model.ScaleCommand
import com.renvora.sdk.scale.model.ScaleConnectionStatus
import com.renvora.sdk.scale.model.ScaleSide
import com.renvora.sdk.scale.model.SerialConfig
import com.renvora.sdk.scale.model.SerialDirection
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RenvoRaSdkTest {
    private val sdk = RenvoRaSdk()
    private var board: BoardStandIn? = null

    private fun board(vararg args: String) = BoardStandIn(*args).also { board = it }

    @After
    fun stop() {
        sdk.release()
        board?.close()
    }

    @Test
    fun opensBothScalesThroughReceivingToStale() = runBlocking {
        val board = board("--right", "100", "--left", "200")
        val opened = sdk.openRight()
        assertEquals(ScaleConnectionStatus.OPEN, opened.data?.status)
        assertEquals("/dev/ttyS5", opened.data?.effectiveConfig?.path)
        assertTrue(sdk.openLeft().ok)
        withTimeout(3_000) {
            sdk.rightScale.state.first { it.status == ScaleConnectionStatus.RECEIVING }
            sdk.leftScale.state.first { it.status == ScaleConnectionStatus.RECEIVING }
        }
        board.send("left off")
        withTimeout(4_000) { sdk.leftScale.state.first { it.status == ScaleConnectionStatus.STALE } }
        assertEquals(ScaleConnectionStatus.RECEIVING, sdk.rightScale.state.value.status)
    }

    @Test
    fun openRejectsBadConfigMissingNodeAndFailedLineSetup() {
        board()
        assertEquals("SERIAL_CONFIG_UNSUPPORTED", sdk.openRight(SerialConfig("/dev/ttyUSB0")).code)
        assertEquals("SERIAL_CONFIG_UNSUPPORTED", sdk.openRight(SerialConfig("/dev/ttyS5", baudRate = 1000)).code)
        assertEquals("SERIAL_ENDPOINT_NOT_FOUND", sdk.openLeft(SerialConfig("/dev/ttyS6")).code)
        assertEquals(ScaleConnectionStatus.ERROR, sdk.leftScale.state.value.status)
        // A node that is no terminal: stty cannot set its line.
        val notATerminal = File("/dev/ttyS98")
        check(!notATerminal.exists()) { "/dev/ttyS98 is taken on this machine" }
        Files.createSymbolicLink(notATerminal.toPath(), File("/dev/null").toPath())
        try {
            assertEquals("SERIAL_LINE_CONFIG_FAILED", sdk.openLeft(SerialConfig("/dev/ttyS98")).code)
        } finally {
            notATerminal.delete()
        }
    }

    @Test
    fun decodesWeightsAndTareFromTheBoardWithRawEvents() = runBlocking {
        val board = board("--right", "1250")
        val rx = launch(start = CoroutineStart.UNDISPATCHED) { sdk.rightScale.rawEvents.first { it.direction == SerialDirection.RX && it.hex.startsWith("3E 0A 0A") } }
        sdk.openRight()
        val first = withTimeout(3_000) { sdk.rightScale.frames.first() }
        assertEquals(listOf(1250, 1250, 0), listOf(first.weightGrams, first.signedGrossWeightGrams, first.tareWeightGrams))
        assertEquals(ChecksumStatus.STANDARD, first.checksumStatus)
        withTimeout(1_000) { rx.join() }

        val tx = async(start = CoroutineStart.UNDISPATCHED) { sdk.rightScale.rawEvents.first { it.direction == SerialDirection.TX } }
        assertEquals(CommandExecutionStatus.ACKNOWLEDGED, sdk.rightScale.execute(ScaleCommand.Tare).status)
        assertEquals("3E 54 41 52 E7 3C", withTimeout(1_000) { tx.await() }.hex)
        board.send("right load 1000")
        val tared = withTimeout(3_000) { sdk.rightScale.frames.first { it.signedGrossWeightGrams == 1000 } }
        assertEquals(listOf(-250, 1250, true, true), listOf(tared.weightGrams, tared.tareWeightGrams, tared.netNegative, tared.tared))
    }
}
