package com.lanvatia.core;

import com.lanvatia.AIEngine;

/**
 * Stand-in for the speech-scoring SDK's engine handle (the SDK is not served): what initCore would hand
 * out past the licence check; running while a recording is being scored.
 */
public class Engine {
    private final AIEngine aiEngine;
    volatile boolean running;

    Engine(AIEngine aiEngine) {
        this.aiEngine = aiEngine;
    }

    public AIEngine getAIEngine() {
        return aiEngine;
    }

    public boolean isRunning() {
        return running;
    }

    public void destory() {
        CoreService.getInstance().recordStop(this);
    }
}
