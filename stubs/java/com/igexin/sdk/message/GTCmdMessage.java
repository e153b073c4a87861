package com.igexin.sdk.message;

/**
 * Stand-in for the Getui SDK's command result (not served); the app reads nothing from it.
 */
public class GTCmdMessage {
}
