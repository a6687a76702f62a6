// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (shipped with the Unity player, not in any
// registry): the plain Activity that the game's activity extends.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
