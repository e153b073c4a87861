package com.lanvatia.cube.util;

/**
 * Stand-in for the speech-scoring SDK's build kinds (the SDK is not served); SDKControl names debug.
 */
public enum Version {
    debug,
    release
}
