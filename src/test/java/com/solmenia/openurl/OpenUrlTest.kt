/*
 * Checks that OpenUrl, given only a URL, starts a VIEW intent for it from the current Unity
 * activity, as recorded on that activity's shadow.
 */
package com.solmenia.openurl

import android.content.Intent
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenUrlTest {
    @Test
    fun opensTheUrlOverUnitysActivity() {
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()

        OpenUrl.openChromeCustomTab("https://example.org/path?q=1")

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/path?q=1", started.dataString)
    }
}
