package com.renvora.sdk

import com.renvora.sdk.scale.model.ScaleColor
import com.renvora.sdk.scale.model.ScaleCommand
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's example; it needs the board (or stubs/board.py) and runs only when asked for. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        val sdk = RenvoRaSdk()
        println("open right: ${sdk.openRight().message}, open left: ${sdk.openLeft().message}")
        withTimeout(5_000) {
            // A single 5 s timeout covers all three flow waits, so a missing frame or scan fails
            // the run with a timeout.
            sdk.rightScale.frames.take(2).collect { println("right: net ${it.weightGrams} g, gross ${it.signedGrossWeightGrams} g, tare ${it.tareWeightGrams} g") }
            sdk.leftScale.frames.first().let { println("left: net ${it.weightGrams} g, stable ${it.stable}") }
            // scanData holds null until a barcode arrives, so filterNotNull waits for the first
            // real scan.
            sdk.scanner.scanData.filterNotNull().first().let { println("scanned ${it.value} on the ${it.source} scale") }
        }
        println("zero right: ${sdk.rightScale.execute(ScaleCommand.Zero).status}")
        println("LEDs green: ${sdk.leds.setBothColors(ScaleColor.GREEN).message}")
        println("LEDs off: ${sdk.leds.turnOff().message}")
        sdk.release()
    }
}
