package com.velmelin.unity.vibrations.lib.enums

import android.media.AudioAttributes
import android.os.Vibrator
import com.velmelin.unity.vibrations.lib.entities.HapticData

/**
 * Callers may leave every argument null, so each implementation decides how to build its effect
 * without a vibrator, duration or attributes.
 */
interface IVibrationType {


    /**
     * Builds the [HapticData] describing this vibration type.
     *
     * @param vibrator the [android.os.Vibrator] to use, or the default one of the [android.os.VibratorManager] on API >= S
     * @param milliseconds duration of the vibration
     * @param audioAttributes audio attributes attached to the vibration
     * @return [HapticData] with the effect and its attributes
     */
    fun getData(
        vibrator: Vibrator? = null,
        milliseconds: Long? = null,
        audioAttributes: AudioAttributes? = null
    ): HapticData
}
