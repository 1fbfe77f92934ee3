/*
 * Opens a URL in a Custom Tab launched from the Unity player's current activity, using the default
 * tab styling.
 */
package com.solmenia.openurl;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.unity3d.player.UnityPlayer;

public class OpenUrl {
    public static void openChromeCustomTab(String url) {
        Activity current = UnityPlayer.currentActivity;
        Uri uri = Uri.parse(url);
        CustomTabsIntent customTabIntent = new CustomTabsIntent.Builder().build();
        customTabIntent.launchUrl(current, uri);
    }
}
