/*
 * Takes each message the native engine reports and queues it on the current assignment as a
 * JsonMessage, with a 1000 ms timeout, unless recording has been denied. The message type is not
 * inspected, and 0 is returned whether the message is queued or dropped.
 */
package com.lanvatia.core;

import android.util.Log;

import com.lanvatia.AIEngine;
import com.lanvatia.cube.Assignment;
import com.lanvatia.cube.output.JsonMessage;

import java.util.concurrent.TimeUnit;

class CoreExecutorEngineCallback implements AIEngine.aiengine_callback {
    final CoreExecutor coreExecutor;
    private final Assignment assignment;

    CoreExecutorEngineCallback(CoreExecutor coreExecutor,
                               Assignment assignment) {
        this.coreExecutor = coreExecutor;
        this.assignment = assignment;
    }

    @Override
    public int run(byte[] id, int type, byte[] data, int dataSize) {
        Log.e("CoreExecutor", "engine callback at "
                + System.currentTimeMillis());
        // CoreExecutorRecordListener sets this flag on certain recorder errors; after that, every
        // later engine result is discarded here.
        if (coreExecutor.isRecordDenied) {
            return 0;
        }
        JsonMessage message = new JsonMessage(id, data, dataSize, assignment);
        assignment.offerMessage(message, 1000L,
                TimeUnit.MILLISECONDS);
        return 0;
    }
}
