// Stand-in for Unity's player activity: the engine is not part of this project, so the plug-in's
// activity extends a plain Activity here.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here, unlike Unity's, which builds and shows its player view.
 */
public class UnityPlayerActivity extends Activity {
}
