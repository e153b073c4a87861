package com.igexin.sdk.message;

/**
 * Stand-in for the Getui SDK's pass-through message (not served).
 */
public class GTTransmitMessage {

    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
