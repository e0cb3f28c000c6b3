/*
 * Passes each script event, together with the running activity as the Context, to handle; that
 * Context is null before AppCcActivity's first onCreate, and the status string that handle returns
 * is discarded.
 */
package com.cocos.utils.base;

import android.content.Context;

import com.cocos.game.AppCcActivity;
import com.cocos.lib.JsbBridgeWrapper;

/**
 * A script event handled by the running AppCcActivity: register a subclass under the event's name.
 */
public abstract class BaseEventListener implements JsbBridgeWrapper.OnScriptEventListener {
    /**
     * getClass gives the runtime subclass, so each listener logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    @Override
    public void onScriptEvent(String arg) {
        handle(AppCcActivity.getInstance(), arg);
    }

    public abstract String handle(Context context, String event);
}
