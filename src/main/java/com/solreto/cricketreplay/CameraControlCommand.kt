/*
 * Validates a camera control request when it is built: each action must carry only its own fields,
 * and every number it is given must be finite.
 */
package com.solreto.cricketreplay

data class CameraControlCommand(
    val action: String,
    val value: Double? = null,
    val locked: Boolean? = null,
    val x: Double? = null,
    val y: Double? = null,
) {
    init {
        // Null fields drop out of listOfNotNull, so only the numbers actually supplied face the
        // finiteness check.
        require(listOfNotNull(value, x, y).all { it.isFinite() }) { "Camera values must be finite" }
        when (action) {
            "zoom", "exposureBias" -> require(value != null && locked == null && x == null && y == null)
            "exposureLock", "focusLock" -> require(locked != null && value == null && x == null && y == null)
            "focus" -> require(
                x != null && y != null && x in 0.0..1.0 && y in 0.0..1.0 && value == null && locked == null
            )
            else -> error("Unsupported camera control")
        }
    }
}
