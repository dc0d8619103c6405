// Stand-in for Unity's UnityPlayerActivity: Unity is an engine and is not rebuilt here.
// It is a plain Activity, so that the launchers find and start it when the app runs under
// Robolectric; the real class comes from the Unity project's export.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
