/*
 * Posted work runs only when the main looper turns, unlike the engine, which runs it on its own
 * game thread.
 */
package com.cocos.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Cocos engine's helper. The engine's game thread is not rebuilt here: its work
 * is posted to the main looper.
 */
public class CocosHelper {
    public static void runOnGameThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
