/*
 * Callback for data events; EventDispatcher calls both methods on each registered listener.
 */
package com.cyvonex.callback;

public interface DataListener {

    void onData(int micRemainDuration);

    void onDataDetail(int speakState, int volume, String log);
}
