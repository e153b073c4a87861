package com.lanvatia.cube.param;

/**
 * Stand-in for the speech-scoring SDK's engine start parameters (the SDK is not served): the
 * scoring server and its timeouts in seconds. The stand-in's engine scores on the device and
 * connects to no server.
 */
public class CoreCreateParam {
    private final String serverUrl;
    private final int connectTimeout;
    private final int serverTimeout;
    private final boolean vadEnable;

    public CoreCreateParam(String serverUrl, int connectTimeout, int serverTimeout, boolean vadEnable) {
        this.serverUrl = serverUrl;
        this.connectTimeout = connectTimeout;
        this.serverTimeout = serverTimeout;
        this.vadEnable = vadEnable;
    }
}
