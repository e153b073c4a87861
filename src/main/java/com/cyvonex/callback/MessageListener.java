/*
 * Callback for message events, called by EventDispatcher on each registered listener.
 */
package com.cyvonex.callback;

public interface MessageListener {

    void onMessageText(String message);

    void onMessage(int code);
}
