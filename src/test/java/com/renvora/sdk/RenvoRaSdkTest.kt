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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RenvoRaSdkTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own SDK.
     */
    private val sdk = RenvoRaSdk()
    private var board: BoardStandIn? = null

    private fun board(vararg args: String) = BoardStandIn(*args).also { board = it }

    @After
    fun stop() {
        // Tests that already released the SDK reach here too, so release must accept a second
        // call.
        sdk.release()
        board?.close()
    }

    @Test
    fun opensBothScalesThroughReceivingToStale() = runBlocking {
        // The right scale starts at 100 g and the left at 200 g.
        val board = board("--right", "100", "--left", "200")
        val opened = sdk.openRight()
        assertEquals(ScaleConnectionStatus.OPEN, opened.data?.status)
        // A plain openRight uses /dev/ttyS5.
        assertEquals("/dev/ttyS5", opened.data?.effectiveConfig?.path)
        assertTrue(sdk.openLeft().ok)
        withTimeout(3_000) {
            sdk.rightScale.state.first { it.status == ScaleConnectionStatus.RECEIVING }
            sdk.leftScale.state.first { it.status == ScaleConnectionStatus.RECEIVING }
        }
        // Silencing only the left board must turn the left scale STALE while the right keeps
        // RECEIVING.
        board.send("left off")
        withTimeout(4_000) { sdk.leftScale.state.first { it.status == ScaleConnectionStatus.STALE } }
        assertEquals(ScaleConnectionStatus.RECEIVING, sdk.rightScale.state.value.status)
    }

    @Test
    fun openRejectsBadConfigMissingNodeAndFailedLineSetup() {
        board()
        // An unsupported path or baud rate is refused with SERIAL_CONFIG_UNSUPPORTED.
        assertEquals("SERIAL_CONFIG_UNSUPPORTED", sdk.openRight(SerialConfig("/dev/ttyUSB0")).code)
        assertEquals("SERIAL_CONFIG_UNSUPPORTED", sdk.openRight(SerialConfig("/dev/ttyS5", baudRate = 1000)).code)
        // The test expects /dev/ttyS6 to be absent, so opening it reports the missing node and
        // leaves the left state in ERROR.
        assertEquals("SERIAL_ENDPOINT_NOT_FOUND", sdk.openLeft(SerialConfig("/dev/ttyS6")).code)
        assertEquals(ScaleConnectionStatus.ERROR, sdk.leftScale.state.value.status)
        // A node that is no terminal: stty cannot set its line.
        val notATerminal = File("/dev/ttyS98")
        // Refuses to run if the path exists, so the finally block never deletes a node it did not
        // create.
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
        // UNDISPATCHED subscribes before openRight, so the first received bytes are not missed.
        // "3E 0A 0A" is the '>' LF LF start of a long frame.
        val rx = launch(start = CoroutineStart.UNDISPATCHED) { sdk.rightScale.rawEvents.first { it.direction == SerialDirection.RX && it.hex.startsWith("3E 0A 0A") } }
        sdk.openRight()
        val first = withTimeout(3_000) { sdk.rightScale.frames.first() }
        // With no tare, net and gross both equal the 1250 g load and tare is 0.
        assertEquals(listOf(1250, 1250, 0), listOf(first.weightGrams, first.signedGrossWeightGrams, first.tareWeightGrams))
        assertEquals(ChecksumStatus.STANDARD, first.checksumStatus)
        withTimeout(1_000) { rx.join() }

        // The TX listener is subscribed before execute so the command's bytes are caught.
        val tx = async(start = CoroutineStart.UNDISPATCHED) { sdk.rightScale.rawEvents.first { it.direction == SerialDirection.TX } }
        assertEquals(CommandExecutionStatus.ACKNOWLEDGED, sdk.rightScale.execute(ScaleCommand.Tare).status)
        assertEquals("3E 54 41 52 E7 3C", withTimeout(1_000) { tx.await() }.hex)
        board.send("right load 1000")
        val tared = withTimeout(3_000) { sdk.rightScale.frames.first { it.signedGrossWeightGrams == 1000 } }
        // Tared at 1250 g, a 1000 g load gives gross 1000 and net 1000 − 1250 = −250, with
        // netNegative and tared set.
        assertEquals(listOf(-250, 1250, true, true), listOf(tared.weightGrams, tared.tareWeightGrams, tared.netNegative, tared.tared))
    }

    @Test
    fun executesCommandsAndReportsEachOutcome() = runBlocking {
        val board = board("--right", "500")
        val right = sdk.rightScale
        // Commands before open fail without touching the port.
        assertEquals("SERIAL_NOT_CONNECTED", right.execute(ScaleCommand.Zero).code)
        sdk.openRight()
        // The listener is subscribed first so the Zero acknowledgement is captured.
        val published = async(start = CoroutineStart.UNDISPATCHED) { right.acknowledgements.first() }
        assertEquals(CommandExecutionStatus.ACKNOWLEDGED, right.execute(ScaleCommand.Zero).status)
        assertTrue(withTimeout(1_000) { published.await() }.success)
        assertEquals(CommandExecutionStatus.ACKNOWLEDGED, right.execute(ScaleCommand.Calibrate(25)).status)
        board.awaitLine { it.startsWith("right <- ICAL0025") }
        // SetFrequency(50) ends as SENT rather than ACKNOWLEDGED, and the board receives FRQ=20.
        assertEquals(CommandExecutionStatus.SENT, right.execute(ScaleCommand.SetFrequency(50)).status)
        board.awaitLine { it == "right <- FASTSET:{FRQ=20}" }
        // Calibrate(0) and SetFrequency(70) are rejected with COMMAND_UNSUPPORTED.
        assertEquals("COMMAND_UNSUPPORTED", right.execute(ScaleCommand.Calibrate(0)).code)
        assertEquals("COMMAND_UNSUPPORTED", right.execute(ScaleCommand.SetFrequency(70)).code)
        // An unstable scale refuses the tare, which ends FAILED with COMMAND_REJECTED.
        board.send("right unstable")
        val refused = right.execute(ScaleCommand.Tare)
        assertEquals(CommandExecutionStatus.FAILED to "COMMAND_REJECTED", refused.status to refused.code)
        // With the board silent, Zero gets no acknowledgement and ends TIMEOUT.
        board.send("right off")
        assertEquals(CommandExecutionStatus.TIMEOUT, right.execute(ScaleCommand.Zero).status)
    }

    @Test
    fun forwardsBarcodesFromBothScalesOnceUntilCleared() = runBlocking {
        val board = board()
        sdk.openRight()
        sdk.openLeft()
        board.send("right scan 6901234567892")
        val scan = withTimeout(3_000) { sdk.scanner.scanData.filterNotNull().first() }
        assertEquals(listOf("6901234567892", 13, ScaleSide.RIGHT), listOf(scan.value, scan.length, scan.source))
        // rawFrameHex has no spaces, unlike the hex in rawEvents.
        assertTrue(scan.rawFrameHex.startsWith("3E0A0A"))
        // Waiting for the left frame that carries the repeated code proves it arrived. The 300 ms
        // pause then gives the scanner time to republish it.
        val repeated = async(start = CoroutineStart.UNDISPATCHED) { sdk.leftScale.frames.first { it.scanDataLength > 0 } }
        board.send("left scan 6901234567892")
        withTimeout(3_000) { repeated.await() }
        delay(300)
        // scanData still holds the same object, so a repeated code is not published again until
        // clear().
        assertSame(scan, sdk.scanner.scanData.value)
        sdk.scanner.clear()
        assertNull(sdk.scanner.scanData.value)
        board.send("left scan 6901234567892")
        // After clear() the same code is published again, now with source LEFT.
        assertEquals(ScaleSide.LEFT, withTimeout(3_000) { sdk.scanner.scanData.filterNotNull().first() }.source)
    }

    @Test
    fun drivesBothLedStripsAndTurnsThemOff() = runBlocking {
        val board = board()
        // LED commands also need an open port.
        assertEquals("SERIAL_NOT_CONNECTED", sdk.leds.setLowerColor(ScaleColor.RED, 50).code)
        sdk.openRight()
        assertTrue(sdk.leds.setUpperColor(ScaleColor.RED, 7).ok)
        // Upper brightness is written as two digits and goes to the upper LED. The lower strip is
        // driven through the right scale, logged here as colour 3 for GREEN.
        board.awaitLine { it == "upper LED <- YF_BrightnessR:07;G:00;B:00;On:00;Off:00_END" }
        assertTrue(sdk.leds.setLowerColor(ScaleColor.GREEN, 40).ok)
        board.awaitLine { it == "right lower LED colour 3 brightness 40" }
        assertTrue(sdk.leds.setBothColors(ScaleColor.BLUE).ok)
        // setBothColors with no brightness writes 99 to the upper strip and 100 to the lower one.
        board.awaitLine { it == "upper LED <- YF_BrightnessR:00;G:00;B:99;On:00;Off:00_END" }
        board.awaitLine { it == "right lower LED colour 2 brightness 100" }
        assertTrue(sdk.leds.turnOff().ok)
        // turnOff stops the upper strip and sets the lower strip's brightness to 0, keeping its
        // last colour 2.
        board.awaitLine { it == "upper LED <- YF_All_Led_Stop_END" }
        board.awaitLine { it == "right lower LED colour 2 brightness 0" }
        // The upper strip accepts at most 99 and the lower at most 100.
        assertEquals("LED_BRIGHTNESS_INVALID", sdk.leds.setUpperColor(ScaleColor.RED, 100).code)
        assertEquals("LED_BRIGHTNESS_INVALID", sdk.leds.setLowerColor(ScaleColor.RED, 101).code)
    }

    @Test
    fun closesAndReleasesThenRefusesToOpen() {
        board()
        sdk.openRight()
        sdk.openLeft()
        assertTrue(sdk.closeRight().ok)
        assertEquals(ScaleConnectionStatus.DISCONNECTED, sdk.rightScale.state.value.status)
        // release closes the still-open left scale, and afterwards both opens are refused with
        // SDK_RELEASED.
        sdk.release()
        assertEquals(ScaleConnectionStatus.DISCONNECTED, sdk.leftScale.state.value.status)
        assertEquals("SDK_RELEASED", sdk.openRight().code)
        assertEquals("SDK_RELEASED", sdk.openLeft().code)
    }
}
