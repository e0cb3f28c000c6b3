/*
 * dispatchEventToScript calls this stub's own listeners synchronously on the caller's thread,
 * whereas the engine sends the event across to the script; the native-side methods only imitate
 * the script.
 */
package com.cocos.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Cocos engine's script bridge. The engine and the game's script are not rebuilt
 * here: dispatchEventToNative and addNativeEventListener play the script's side.
 */
public class JsbBridgeWrapper {
    public interface OnScriptEventListener {
        void onScriptEvent(String arg);
    }

    private static final JsbBridgeWrapper instance = new JsbBridgeWrapper();
    private final Map<String, List<OnScriptEventListener>> fromScript = new HashMap<>();
    private final Map<String, List<OnScriptEventListener>> toScript = new HashMap<>();

    public static JsbBridgeWrapper getInstance() {
        return instance;
    }

    public void addScriptEventListener(String event, OnScriptEventListener listener) {
        fromScript.computeIfAbsent(event, k -> new ArrayList<>()).add(listener);
    }

    public void dispatchEventToScript(String event, String arg) {
        dispatch(toScript, event, arg);
    }

    public void addNativeEventListener(String event, OnScriptEventListener listener) {
        toScript.computeIfAbsent(event, k -> new ArrayList<>()).add(listener);
    }

    public void dispatchEventToNative(String event, String arg) {
        dispatch(fromScript, event, arg);
    }

    private void dispatch(Map<String, List<OnScriptEventListener>> listeners, String event, String arg) {
        for (OnScriptEventListener listener : listeners.getOrDefault(event, List.of())) {
            listener.onScriptEvent(arg);
        }
    }
}
