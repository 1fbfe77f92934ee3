package com.velmelin.unity.vibrations.lib.extended

import android.content.Context
import android.content.Context.VIBRATOR_MANAGER_SERVICE
import android.content.Context.VIBRATOR_SERVICE
import android.media.AudioAttributes
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import android.os.CombinedVibration
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import com.velmelin.unity.vibrations.lib.Vibration
import com.velmelin.unity.vibrations.lib.entities.HapticPattern
import com.velmelin.unity.vibrations.lib.entities.VibrationResult
import com.velmelin.unity.vibrations.lib.entities.VibrationResult.Type
import com.velmelin.unity.vibrations.lib.enums.VibrationRepeat
import com.velmelin.unity.vibrations.lib.enums.VibrationType
import com.velmelin.unity.vibrations.lib.extended.entities.HapticDataExtended
import com.velmelin.unity.vibrations.lib.extended.enums.VibrationTypeExtended
import com.velmelin.unity.vibrations.lib.extensions.toAudioAttrs
import com.velmelin.unity.vibrations.lib.extensions.toVibrationAttrs

/**
 * Perform the vibrations and route [Vibration] calls of upper APIs to the correct api method [vibrate]
 *
 * @property vibratorManager default vibrator manager for API >= S
 *
 * @param context context used to access [Context.getSystemService]
 *
 * @param vibrator default vibrator for API <  S
 */
open class VibrationExtended (context: Context? = null, vibrator: Vibrator? = null): Vibration(context, vibrator) {
    protected var vibratorManager: VibratorManager? = null

    /**
     * On API 31+ the manager is always fetched, and its default vibrator is used only when none
     * was passed; below that the vibrator service is used.
     */
    init {
        context?.also {
            if (SDK_INT >= Build.VERSION_CODES.S) {
                vibratorManager = it.getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
                if (this.vibrator == null)
                    this.vibrator = this.vibratorManager?.defaultVibrator
            }
            else if (vibrator == null) {
                this.vibrator = it.getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
        }
    }


    /**
     * Perform the vibration
     * @param milliseconds duration of the vibration, required when no [type] is given
     * @param type indicate the type of vibration
     * @param vibrationAttributes used on API ≥ 33, otherwise the audio attributes are used
     */
    @Suppress("JoinDeclarationAndAssignment")
    fun vibrate(
        milliseconds: Long? = null,
        type: VibrationTypeExtended? = null,
        vibrationAttributes: VibrationAttributes,
    ): VibrationResult {
        // A missing vibrator is reported before the arguments are checked.
        if (!hasVibrator()) return VibrationResult(false, Type.VIBRATOR_NOT_SUPPORT)

        if (milliseconds == null && type == null) {
            Log.e(TAG, "Time value 'milliseconds' parameter is required!")
            return VibrationResult(false, Type.DURATION_OR_TYPE_REQUIRED)
        }
        // Success is assumed from here; the typed branch may still return early or downgrade the
        // type to ATTRIBUTES_MISSING.
        val res = VibrationResult(true, Type.OK)

        type?.also {
            val d = it.getData(vibrator, milliseconds, vibrationAttributes)
                ?: HapticDataExtended(vibrationAttributes = vibrationAttributes)
            when {
                // A type whose effect cannot be built on this device ends the call without
                // vibrating.
                d.effect == null -> return VibrationResult(false, Type.EFFECT_NOT_SUPPORT)
                // On API 33+ missing vibration attributes still vibrate, with audio attributes,
                // but the result reports ATTRIBUTES_MISSING.
                SDK_INT >= TIRAMISU -> d.vibrationAttributes?.also { attributes ->
                    vibrator?.vibrate(d.effect!!, attributes)
                } ?: run {
                    Log.w(
                        TAG,
                        "The parameter: 'vibrationAttributes' is required for Android SDK >= 33. Fallback to use AudioAttributes instead"
                    )
                    vibrator?.vibrate(d.effect!!, d.audioAttributes)
                    res.type = Type.ATTRIBUTES_MISSING
                }
                // On API 31 and 32 the effect goes through the manager as a parallel combination,
                // so every vibrator it controls plays the same effect. Without a manager (no
                // context given) the vibrator plays it, as below API 31.
                SDK_INT >= Build.VERSION_CODES.S && vibratorManager != null -> vibratorManager?.also {
                    val combinedEffect = CombinedVibration.createParallel(d.effect!!)
                    it.vibrate(combinedEffect, d.vibrationAttributes)
                }
                else -> {
                    vibrator?.vibrate(d.effect!!, d.audioAttributes)
                }
            }
            res.vibrationTypeExtended = it
        } ?: run {
            val t = type?.let { e -> VibrationType.values().firstOrNull { it.ordinal == e.ordinal || it.name == e.name } }
            // Without a type, the duration-only vibration is delegated to the base class, with the
            // vibration attributes converted into audio attributes.
            super.vibrate(milliseconds, t, vibrationAttributes.toAudioAttrs())
        }
        Log.i(TAG, "Vibration with result: '$res'")
        return res
    }

    /**
     * Perform vibration of a pattern of the waveform
     *
     * @param pattern durations of the waveform in milliseconds;
     *                even indices are delays when the vibrator is off,
     *                odd indices are durations when the vibrator is on.
     * @param repeat index of the pattern to start repeating from when it gets to the end.
     * @param vibrationAttributes used on API ≥ 33, otherwise the audio attributes are used
     */
    fun vibrate(pattern: LongArray, repeat: Int = VibrationRepeat.NO_REPEAT.value, vibrationAttributes: VibrationAttributes): VibrationResult {
        if (!hasVibrator()) return VibrationResult(false, Type.VIBRATOR_NOT_SUPPORT)

        val d = HapticDataExtended(vibrationAttributes = vibrationAttributes)
        // Up to API 26 the legacy pattern overload is used; later versions wrap the pattern in a
        // waveform effect. Example: [0, 100, 50, 200] with repeat -1 vibrates 100 ms, pauses 50
        // ms, vibrates 200 ms, then stops; repeat 0 loops from the start.
        if (SDK_INT <= Build.VERSION_CODES.O) {
            vibrator?.vibrate(pattern, repeat, d.audioAttributes)
            return VibrationResult(true, Type.OK, null, HapticPattern(pattern, repeat = repeat))
        }
        else {
            val effect = VibrationEffect.createWaveform(pattern, repeat)
            when {
                SDK_INT >= TIRAMISU -> {
                    d.vibrationAttributes?.also {vibrationAttribute ->
                        vibrator?.vibrate(effect, vibrationAttribute)
                        return VibrationResult(true, Type.OK, null, HapticPattern(pattern, repeat = repeat))
                    } ?: run {
                        Log.w(
                            TAG,
                            "The parameter: 'vibrationAttributes' is required for Android SDK >= 33. Fallback to use 'AudioAttributes'"
                        )
                        vibrator?.vibrate(effect, d.audioAttributes)
                        return VibrationResult(true, Type.ATTRIBUTES_MISSING, null, HapticPattern(pattern, repeat = repeat))
                    }
                }
                else -> {
                    vibrator?.vibrate(effect, d.audioAttributes)
                    return VibrationResult(true, Type.OK, null, HapticPattern(pattern, repeat = repeat))
                }
            }
        }
    }

    /**
     * A waveform can only loop forever or not at all, so ONCE and TWICE play the pattern two or
     * three times in a row without looping. An odd-length pattern ends with a delay, so a 0 ms
     * vibration keeps the next copy starting with a delay.
     */
    fun vibrate(pattern: LongArray, repeat: VibrationRepeat = VibrationRepeat.NO_REPEAT, vibrationAttributes: VibrationAttributes): VibrationResult {
        if (repeat != VibrationRepeat.ONCE && repeat != VibrationRepeat.TWICE)
            return vibrate(pattern, repeat.value, vibrationAttributes)
        val copy = if (pattern.size % 2 == 0) pattern else pattern + 0L
        return vibrate(LongArray(copy.size * (repeat.value + 1)) { copy[it % copy.size] }, VibrationRepeat.NO_REPEAT.value, vibrationAttributes)
    }

    /**
     * Perform the vibration, using [VibrationAttributes] on API ≥ 30
     * @param milliseconds duration of the vibration, required when no [type] is given
     * @param type indicate the type of vibration
     */
    override fun vibrate(milliseconds: Long?, type: VibrationType?, audioAttributes: AudioAttributes?): VibrationResult {
        return if (SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the base type maps to the extended type with the same ordinal or name; a
            // null or unmatched type leaves only the duration, which is then required.
            val t = VibrationTypeExtended.values().firstOrNull { t -> type?.let { (t.ordinal == it.ordinal || t.name == it.name) } ?: false }
            vibrate(milliseconds, t, audioAttributes.toVibrationAttrs())
        }
        else {
            super.vibrate(milliseconds, type, audioAttributes)
        }
    }

    /**
     * Cancel vibration
     */
    override fun cancel() {
        // On API 31+ cancelling through the manager stops all of its vibrators; without a manager
        // (no context given) the vibrator is cancelled as below API 31.
        if (SDK_INT >= Build.VERSION_CODES.S && hasVibrator())
            vibratorManager?.cancel() ?: super.cancel()
        else
            super.cancel()
    }

    /**
     * With neither duration nor type this returns DURATION_OR_TYPE_REQUIRED when a vibrator
     * exists.
     */
    fun vibrate(vibrationAttributes: VibrationAttributes): VibrationResult {
        return vibrate(null, null, vibrationAttributes)
    }

    fun vibrate(milliseconds: Long?, vibrationAttributes: VibrationAttributes): VibrationResult {
        return vibrate(milliseconds, null, vibrationAttributes)
    }
}
