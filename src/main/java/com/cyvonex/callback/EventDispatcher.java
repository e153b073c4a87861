/*
 * Holds three listener lists and passes each dispatch call to every listener of the matching kind.
 * Calls run synchronously, in registration order, on the caller's thread. The log, enable and
 * reset calls bypass the lists and go straight to abstract hooks that a concrete subclass
 * implements.
 */
package com.cyvonex.callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered listeners and forwards events to them; the remaining
 * operations are delegated to the subclass hooks.
 */
public abstract class EventDispatcher {

    /**
     * Order of adding is order of calling, and a listener added twice is notified twice per event.
     */
    private List<DataListener> dataListeners = new ArrayList<>();

    private List<MessageListener> messageListeners = new ArrayList<>();

    private List<StateListener> stateListeners = new ArrayList<>();

    public final void addDataListener(DataListener dataListener) {
        dataListeners.add(dataListener);
    }

    /**
     * ArrayList.remove drops only the first equal entry, so a listener added twice stays
     * registered once; removing one never added does nothing.
     */
    public final void removeDataListener(DataListener dataListener) {
        dataListeners.remove(dataListener);
    }

    public final void addMessageListener(MessageListener messageListener) {
        messageListeners.add(messageListener);
    }

    public final void removeMessageListener(MessageListener messageListener) {
        messageListeners.remove(messageListener);
    }

    public final void addStateListener(StateListener stateListener) {
        stateListeners.add(stateListener);
    }

    public final void removeStateListener(StateListener stateListener) {
        stateListeners.remove(stateListener);
    }

    /**
     * An exception thrown by one listener ends the loop, so listeners after it miss that event.
     */
    public final void dispatchData(int duration) {
        for (DataListener listener : dataListeners) {
            listener.onData(duration);
        }
    }

    public final void dispatchDataDetail(int speakState, int volume, String log) {
        for (DataListener listener : dataListeners) {
            listener.onDataDetail(speakState, volume, log);
        }
    }

    public final void dispatchMessage(int code) {
        for (MessageListener listener : messageListeners) {
            listener.onMessage(code);
        }
    }

    public final void dispatchMessageText(String message) {
        for (MessageListener listener : messageListeners) {
            listener.onMessageText(message);
        }
    }

    public final void dispatchStart() {
        for (StateListener listener : stateListeners) {
            listener.onStart();
        }
    }

    public final void dispatchStop() {
        for (StateListener listener : stateListeners) {
            listener.onStop();
        }
    }

    public final void dispatchStateChanged(boolean enabled) {
        for (StateListener listener : stateListeners) {
            listener.onStateChanged(enabled);
        }
    }

    /**
     * Unlike the final dispatch methods, this public entry is overridable, so a subclass can
     * intercept either here or in onLog.
     */
    public void log(String tag, String message) {
        onLog(tag, message);
    }

    public void logDetailed(String tag, String msg, String detailedData, String data2) {
        onLogDetailed(tag, msg, detailedData, data2);
    }

    /**
     * Enable state is not stored here; the subclass hook decides what it means, and
     * dispatchStateChanged is separate and not called by it.
     */
    public void setEnabled(boolean isEnabled) {
        onSetEnabled(isEnabled);
    }

    public void reset() {
        onReset();
    }

    protected abstract void onLog(String tag, String message);

    protected abstract void onLogDetailed(String tag, String msg, String detailedData, String data2);

    protected abstract void onSetEnabled(boolean isEnabled);

    protected abstract void onReset();
}
