/*
 * Callback for lifecycle events, called by EventDispatcher on each registered listener.
 */
package com.cyvonex.callback;

public interface StateListener {

    void onStart();

    void onStateChanged(boolean micEnabled);

    void onStop();
}
