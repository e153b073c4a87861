package com.lanvatia.core;

import android.content.Context;

import com.lanvatia.cube.param.CoreCreateParam;
import com.lanvatia.cube.param.CoreLaunchParam;

/**
 * Stand-in for the speech-scoring SDK's service (the SDK is not served): starts the engine once the
 * licence is checked, and records and scores through it (CoreExecutor does the work).
 */
public class CoreService {
    private static CoreService instance;

    private final CoreExecutor executor = new CoreExecutor();

    public static synchronized CoreService getInstance() {
        if (instance == null) {
            instance = new CoreService();
        }
        return instance;
    }

    public void initCore(Context context, CoreCreateParam param, OnCreateProcessListener listener) {
        executor.initCore(param, listener);
    }

    public void recordStart(Context context, Engine engine, long timeout, CoreLaunchParam param,
                            OnLaunchProcessListener listener) {
        executor.recordStart(engine, timeout, param, listener);
    }

    public void recordStop(Engine engine) {
        executor.recordStop(engine);
    }

    /** Nothing to stop: this stand-in plays no recordings back. */
    public void replayStop() {
    }
}
