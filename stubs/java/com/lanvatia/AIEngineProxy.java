package com.lanvatia;

import com.lanvatia.core.Engine;

/**
 * Stand-in for the speech-scoring SDK's front over its native engine (the SDK is not served):
 * the message types the engine's callback receives, and feeding recorded audio to an engine.
 */
public class AIEngineProxy {
    public static final int AIENGINE_MESSAGE_TYPE_JSON = 1;
    public static final int AIENGINE_MESSAGE_TYPE_BIN = 2;

    public static int aiengineFeed(Engine engine, byte[] data, int size) {
        engine.getAIEngine().feed(data, size);
        return 0;
    }
}
