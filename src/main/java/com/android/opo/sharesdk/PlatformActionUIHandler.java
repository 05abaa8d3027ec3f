/*
 * Turns result codes posted as Messages into overridable callbacks on the handler's thread.
 * Callers invoke onStart directly instead. Every callback does nothing by default, so subclasses
 * override only what they need.
 */
package com.android.opo.sharesdk;

import android.os.Handler;
import android.os.Message;

public class PlatformActionUIHandler extends Handler {
    public static final int MSG_SUCCESS = 0;

    public static final int MSG_CANCEL = 1;

    public static final int MSG_ERROR = 2;

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SUCCESS:
                onSuccess(msg.obj);
                break;
            case MSG_CANCEL:
                onCancel(msg.obj);
                break;
            case MSG_ERROR:
                onError(msg.obj);
                break;
            default:
                break;
        }

        // After dispatch, any other queued messages with the same code are dropped, so a burst of
        // identical results fires the callback once.
        removeMessages(msg.what);
    }

    protected void onStart() {
    }

    protected void onSuccess(Object data) {
    }

    protected void onCancel(Object data) {
    }

    protected void onError(Object data) {
    }
}
