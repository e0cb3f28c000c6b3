/*
 * A listener bound to a number at construction that passes each event's argument to one JsbBridge
 * request; for example, 7 passes a file path to JsbBridge.savePicture and 8 passes "landscape" or
 * "portrait" to setOrientation. A number outside 0–10 matches no case, so the event is dropped
 * without any error.
 */
package com.cocos.game;

import com.cocos.lib.JsbBridgeWrapper;

/** Hands a script event to the JsbBridge request that JsbBridge.start registers under this number. */
public class ScriptEventListener implements JsbBridgeWrapper.OnScriptEventListener {
    private final int n;

    public ScriptEventListener(int n) {
        this.n = n;
    }

    @Override
    public void onScriptEvent(String arg) {
        switch (n) {
            case 0: JsbBridge.requestDeviceId(arg); break;
            case 1: JsbBridge.requestNotifyPushId(arg); break;
            case 2: JsbBridge.requestDeepLinkStr(arg); break;
            case 3: JsbBridge.requestAppsFlyerId(arg); break;
            case 4: JsbBridge.requestPkgPackName(arg); break;
            case 5: JsbBridge.requestGid(arg); break;
            case 6: JsbBridge.requestDeepLinkId(arg); break;
            case 7: JsbBridge.savePicture(arg); break;
            case 8: JsbBridge.setOrientation(arg); break;
            case 9: JsbBridge.notifyVolumeChanged(arg); break;
            case 10: JsbBridge.requestFcmToken(arg); break;
        }
    }
}
