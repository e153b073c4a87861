package com.lanvatia.cube.output;

import com.lanvatia.cube.Assignment;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the speech-scoring SDK's raw engine message (the SDK is not served): JSON text as
 * the engine sent it, for one recording.
 */
public class JsonMessage {
    private final String text;

    public JsonMessage(byte[] id, byte[] data, int size, Assignment assignment) {
        text = new String(data, 0, size, StandardCharsets.UTF_8);
    }

    public String getText() {
        return text;
    }
}
