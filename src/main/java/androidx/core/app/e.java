package androidx.core.app;

import com.cocos.lib.JsbBridgeWrapper;

/**
 * Sends an event, named by its second argument, with its third as the argument, to the script.
 */
public final class e implements Runnable {
    private final String event;
    private final String arg;

    public e(int kind, String event, String arg) {
        this.event = event;
        this.arg = arg;
    }

    @Override
    public void run() {
        JsbBridgeWrapper.getInstance().dispatchEventToScript(event, arg);
    }
}
