/*
 * Connects the Cocos script side with AppCcActivity through static methods that work in two
 * directions. Requests from script arrive as named script events. start() stores the activity and
 * registers one ScriptEventListener per event name. Each request* method passes to a private
 * handle* method, which logs and calls the matching activity method. Answers go the other way:
 * each *CallBack method queues a JsbCallbackTask on the game thread with the result string and an
 * integer code. start() must run before any request, because every handle* method dereferences
 * mActivity.
 */
package com.cocos.game;

import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

public class JsbBridge {
    /**
     * The result goes through CocosHelper.runOnGameThread instead of being delivered on the
     * caller's thread. The codes 0 through 8 are each used once across the nine callbacks, so a
     * new callback needs a code that is not yet taken.
     */
    public static void GetMediaVolumeCallBack(final String data) {
        CocosHelper.runOnGameThread(new JsbCallbackTask(data, 1));
    }

    public static void GetDeviceIDCallBack(final String data) {
        CocosHelper.runOnGameThread(new JsbCallbackTask(data, 2));
    }

    public static void GetdeepLinkIDCallBack(final String data) {
        CocosHelper.runOnGameThread(new JsbCallbackTask(data, 3));
    }

    public static void GetGIDCallBack(final String data) {
        CocosHelper.runOnGameThread(new JsbCallbackTask(data, 4));
    }

    public static void GetAFIDCallBack(final String data) {
        CocosHelper.runOnGameThread(new JsbCallbackTask(data, 5));
    }

    public static void GetPkgNameCallBack(final String data) {
        CocosHelper.runOnGameThread(new JsbCallbackTask(data, 6));
    }

    public static void GetFCMTokenCallBack(final String data) {
        CocosHelper.runOnGameThread(new JsbCallbackTask(data, 7));
    }
    public static void TapedNotifyCallBack(final String data) {
        CocosHelper.runOnGameThread(new JsbCallbackTask(data, 0));
    }

    public static void MessageReceivedCallBack(final String data) {
        // These lines log whether the wrapper and mActivity exist yet. A message from
        // MyFirebaseMessagingService can arrive before start() has set mActivity, and then the
        // second line logs null.
        Log.d(TAG, "MessageReceivedCallBack: jbw = " + JsbBridgeWrapper.getInstance());
        Log.d(TAG, "MessageReceivedCallBack: mActivity = " + mActivity);
        CocosHelper.runOnGameThread(new JsbCallbackTask(data, 8));
    }

    public static void crashReport(final String type, final String content) {
        // Unlike the coded callbacks, this dispatches straight to script, with type as the event
        // name and content as its data.
        CocosHelper.runOnGameThread(() -> JsbBridgeWrapper.getInstance().dispatchEventToScript(type, content));
    }

    private static final String TAG = "JsbBridge";

    /**
     * Only start() sets this. It is null until then, and it is replaced if start() runs again with
     * another activity.
     */
    private static AppCcActivity mActivity;
    /**
     * Nothing in this class changes it, so logFun always writes to the debug log.
     */
    private static boolean isDebug = true;

    public static void requestDeviceId(String arg) {
        handleDeviceId(arg);
    }

    public static void requestPkgPackName(String arg) {
        handlePkgPackName(arg);
    }

    public static void requestDeepLinkId(String arg) {
        handleDeepLinkId(arg);
    }

    public static void requestDeepLinkStr(String arg) {
        handleDeepLinkStr(arg);
    }

    public static void requestAppsFlyerId(String arg) {
        handleAppsFlyerId(arg);
    }

    public static void requestGid(String arg) {
        handleGid(arg);
    }
    public static void requestNotifyPushId(String arg) {
        handleNotifyPushId(arg);
    }

    public static void savePicture(String arg) {
        handleSavePicture(arg);
    }

    public static void setOrientation(String arg) {
        handleSetOrientation(arg);
    }

    public static void requestFcmToken(String arg) {
        handleFcmToken(arg);
    }

    public static void notifyVolumeChanged(String arg) {
        handleVolumeChanged(arg);
    }
    private static void handleDeviceId(String args) {
        logFun("##GetDeviceIDFun" + args);

        mActivity.GetDeviceIDFun();
    }


    private static void handlePkgPackName(String args) {
        logFun("##GetPkgPackName" + args);
        mActivity.GetPkgPackNameFun();
    }


    private static void handleDeepLinkId(String args) {
        logFun("####GetDeepLinkIDStrFun" + args);
        mActivity.GetdeepLinkIDFun();
    }
    private static void handleDeepLinkStr(String args) {
        logFun("##GetdeepLinkStrFun" + args);
        mActivity.GetdeepLinkStrFun();
    }
    private static void handleAppsFlyerId(String args) {
        logFun("##GetAFIDStrFun" + args);
        mActivity.GetAppflyerIDFun();
    }
    private static void handleGid(String args) {
        logFun("####GetGIDStrFun" + args);
        mActivity.GetGIDFun();
    }

    private static void handleNotifyPushId(String args) {
        logFun("####GetNotifyPushId " + args);
        mActivity.GetNotifyPushId();
    }
    private static void handleSavePicture(String args) {
        logFun("####Save picture " + args);
        // Only savePicture and setOrientation pass their argument on to the activity; the other
        // handlers use it only for logging.
        mActivity.savePicture(args);
    }
    private static void handleSetOrientation(String args) {
        logFun("####SetOrientation " + args);
        mActivity.setOrientation(args);
    }

    private static void handleVolumeChanged(String args) {
        logFun("####onVolumeChanged " + args);
        mActivity.onVolumeChanged();
    }
    private static void handleFcmToken(String args) {
        logFun("####GetFCMToken " + args);
        mActivity.GetFCMToken();
    }
    public static void logFun(String message) {
        if(isDebug){
            Log.d(TAG, message);
        }
    }
    /**
     * The activity is stored first, so listeners that fire afterwards find mActivity set. The
     * event name strings must match what the script side sends, and the listener codes 0 through
     * 10 are each used once.
     */
    public static void start(AppCcActivity activity) {
        mActivity = activity;
        JsbBridgeWrapper jbw = JsbBridgeWrapper.getInstance();

        //从jsbridge中直接获取的信息
        Log.d(TAG, "JsbBridge start");
        jbw.addScriptEventListener("GetDeviceIDFun", new ScriptEventListener(0));
        jbw.addScriptEventListener("GetdeepLinkStrFun", new ScriptEventListener(2));
        jbw.addScriptEventListener("GetAFIDStrFun", new ScriptEventListener(3));
        jbw.addScriptEventListener("GetPkgPackNameFun", new ScriptEventListener(4));
        jbw.addScriptEventListener("GetGIDStrFun", new ScriptEventListener(5));
        jbw.addScriptEventListener("GetDeepLinkIDStrFun", new ScriptEventListener(6));
        jbw.addScriptEventListener("SavePic", new ScriptEventListener(7));
        jbw.addScriptEventListener("SetOrientation", new ScriptEventListener(8));
        jbw.addScriptEventListener("GetMediaVolume", new ScriptEventListener(9));
        jbw.addScriptEventListener("GetFCMToken", new ScriptEventListener(10));
        jbw.addScriptEventListener("GetNotifyPushId", new ScriptEventListener(1));
    }
}
