package com.cocos.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos engine's activity, which hosts the engine and is not rebuilt here: a plain
 * Activity.
 */
public class CocosActivity extends Activity {
}
