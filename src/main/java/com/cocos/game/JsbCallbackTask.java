/*
 * A Runnable that sends one string to the script under the event name EVENTS[n]; for example, n =
 * 2 sends it as "GetDeviceIDCallBack". An n outside 0–8 fails only when run is called, with
 * ArrayIndexOutOfBoundsException.
 */
package com.cocos.game;

import com.cocos.lib.JsbBridgeWrapper;

/**
 * Sends data to the script as the event named like the JsbBridge callback that gives this number.
 */
public class JsbCallbackTask implements Runnable {
    /**
     * A name's position is its number, and tests and GameConsole listen on every entry.
     */
    static final String[] EVENTS = {"TapedNotifyCallBack", "GetMediaVolumeCallBack", "GetDeviceIDCallBack",
            "GetdeepLinkIDCallBack", "GetGIDCallBack", "GetAFIDCallBack", "GetPkgNameCallBack",
            "GetFCMTokenCallBack", "MessageReceivedCallBack"};

    private final String data;
    private final int n;

    public JsbCallbackTask(String data, int n) {
        this.data = data;
        this.n = n;
    }

    @Override
    public void run() {
        JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENTS[n], data);
    }
}
