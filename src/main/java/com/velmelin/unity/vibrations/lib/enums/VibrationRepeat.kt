package com.velmelin.unity.vibrations.lib.enums

/**
 * NO_REPEAT and FOREVER are passed as a waveform repeat index (-1 disables repeating); ONCE and
 * TWICE give how many more times the pattern is played.
 */
enum class VibrationRepeat(val value: Int) {
    /**
     * The waveform is not repeated.
     */
    NO_REPEAT( -1),

    /**
     * The waveform repeats indefinitely.
     */
    FOREVER(0),

    /**
     * The waveform repeats once.
     */
    ONCE(1),

    /**
     * The waveform repeats twice.
     */
    TWICE(2),
}
