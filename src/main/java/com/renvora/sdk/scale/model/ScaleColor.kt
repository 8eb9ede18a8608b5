package com.renvora.sdk.scale.model

/**
 * Enum representing scale color indicator.
 */
enum class ScaleColor(val code: Int) {
    /** Red color (code 1) */
    RED(1),
    
    /** Green color (code 2) */
    GREEN(2),
    
    /** Blue color (code 3) */
    BLUE(3)
}
