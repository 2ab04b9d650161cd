package com.melroto.valetdriver.widget;

import android.os.Message;

/**
 * Holder of the message callback that screens implement to take handler messages.
 */
public class WeakRefHandler {

    public interface IOnHandlerMessage {
        void handleMessage(Message msg);
    }
}
