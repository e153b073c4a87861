package com.lanvatia.cube.pattern;

/**
 * Stand-in for the speech-scoring SDK's score scale (the SDK is not served): scores run from 0 to
 * the rank's top value.
 */
public enum Rank {
    rank100
}
