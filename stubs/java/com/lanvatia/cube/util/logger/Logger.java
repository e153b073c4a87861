package com.lanvatia.cube.util.logger;

/**
 * Stand-in for the speech-scoring SDK's log entry (the SDK is not served): level (1 info to
 * 5 fatal, see LoggerHelper), message and error, as one line of the log file LoggerQueue writes.
 */
public class Logger {
    private final int level;
    private Throwable error;
    private String msg;

    public Logger(int level) {
        this.level = level;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return System.currentTimeMillis() + " " + level + " " + msg + (error == null ? "" : " " + error) + "\n";
    }
}
