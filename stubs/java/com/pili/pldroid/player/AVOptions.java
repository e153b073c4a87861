package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the PLDroidPlayer SDK's AVOptions (the SDK is not served): named integer options
 * for a player. The stand-in player reads "start-on-prepared" (1 when unset) and "timeout" (ms).
 */
public class AVOptions {

    private final Map<String, Integer> options = new HashMap<>();

    public void setInteger(String name, int value) {
        options.put(name, value);
    }

    public int getInteger(String name, int unset) {
        Integer value = options.get(name);
        return value == null ? unset : value;
    }
}
