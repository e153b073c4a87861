/*
 * Engine callback for synthesis requests. Binary messages are only logged, and every other message
 * is wrapped in a JsonMessage and queued on the assignment with a 1000 ms timeout. Unlike
 * CoreExecutorEngineCallback it ignores isRecordDenied, and it always returns 0.
 */
package com.lanvatia.core;

import android.util.Log;

import com.lanvatia.AIEngine;
import com.lanvatia.AIEngineProxy;
import com.lanvatia.cube.Assignment;
import com.lanvatia.cube.output.JsonMessage;

import java.util.concurrent.TimeUnit;

class CoreExecutorSynCallback implements AIEngine.aiengine_callback {
    final CoreExecutor coreExecutor;
    private final Assignment assignment;

    CoreExecutorSynCallback(CoreExecutor coreExecutor,
                            Assignment assignment) {
        this.coreExecutor = coreExecutor;
        this.assignment = assignment;
    }

    @Override
    public int run(byte[] id, int type, byte[] data, int dataSize) {
        if (type == AIEngineProxy.AIENGINE_MESSAGE_TYPE_BIN) {
            Log.d("CoreExecutor", "syn receive audio.");
        } else {
            JsonMessage message = new JsonMessage(id, data, dataSize,
                    assignment);
            assignment.offerMessage(message, 1000L,
                    TimeUnit.MILLISECONDS);
        }
        return 0;
    }
}
