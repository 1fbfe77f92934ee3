// Stand-in for Unity's UnityPlayerActivity (Unity itself is not rebuilt here): a bare activity
// that becomes the activity Unity's scripts hand to the plug-ins.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
