package com.evtavio.gogh_android

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** Android's part for the media tests: binding a session service, moving the clock, short WAV files. */
object MediaTestSupport {
    /** Creates the service and answers a MediaController's bind with it, as Android would. */
    fun <T : Service> bindSessionService(serviceClass: Class<T>): ServiceController<T> {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(serviceClass).create()
        val component = ComponentName(app, serviceClass)
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.get().onBind(bind))
        return service
    }

    /** Runs the main looper and lets the clock move (ExoPlayer's loop waits on it) until cond holds. */
    fun idleUntil(timeoutMs: Long = 8000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            if (cond()) return true
            Thread.sleep(1)
        }
        return cond()
    }

    /** A mono 16-bit 8 kHz WAV of a tone, millis long. */
    fun writeWav(name: String, millis: Int): File {
        val frames = millis * 8
        val data = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVE".toByteArray())
        data.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        data.put("data".toByteArray()).putInt(frames * 2)
        for (i in 0 until frames) data.putShort((Math.sin(i / 4.0) * 6000).toInt().toShort())
        return File(RuntimeEnvironment.getApplication().filesDir, name).apply { writeBytes(data.array()) }
    }
}
