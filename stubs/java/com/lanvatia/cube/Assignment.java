package com.lanvatia.cube;

import com.lanvatia.cube.output.JsonMessage;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the speech-scoring SDK's queue of one recording's engine messages (the SDK is not
 * served): the engine offers them, the worker takes them in order until the recording is finished.
 */
public class Assignment {
    private static final JsonMessage END = new JsonMessage(null, new byte[0], 0, null);

    private final LinkedBlockingQueue<JsonMessage> messages = new LinkedBlockingQueue<JsonMessage>();

    public boolean offerMessage(JsonMessage message, long timeout, TimeUnit unit) {
        try {
            return messages.offer(message, timeout, unit);
        } catch (InterruptedException e) {
            return false;
        }
    }

    public void finish2() {
        messages.add(END);
    }

    /** The next message, waiting for it; null once the recording is finished. */
    public JsonMessage take() {
        try {
            JsonMessage message = messages.take();
            return message == END ? null : message;
        } catch (InterruptedException e) {
            return null;
        }
    }
}
