package com.evtavio.gogh_android

import com.solmenia.openurl.OpenUrl
import com.unity3d.player.UnityPlayerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Does Unity's part under Robolectric: its activity calls each plug-in as Unity's scripts would.
 * Run by the README's example command, not by `mvn test`; -D properties give its inputs.
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()

        val url = System.getProperty("url") ?: "https://example.org/"
        OpenUrl.openChromeCustomTab(url)
        println("OpenUrl started: ${shadowOf(activity).nextStartedActivity.toUri(0)}")
    }
}
