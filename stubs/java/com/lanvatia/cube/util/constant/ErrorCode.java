package com.lanvatia.cube.util.constant;

/**
 * Stand-in for the speech-scoring SDK's error table (the SDK is not served): the recorder errors
 * the SDK's recorder reports (923010, 923011), and the licence error the stand-in's engine start
 * reports (923001, its own number).
 */
public class ErrorCode {
    public static final int LICENCE_INVALID = 923001;

    public static ErrorMsg getErrorMsg(int code, int language) {
        switch (code) {
            case LICENCE_INVALID:
                return new ErrorMsg(code, "licence invalid: no provision file issued for this app key");
            case 923010:
                return new ErrorMsg(code, "recorder could not be initialised");
            case 923011:
                return new ErrorMsg(code, "recorder could not start recording");
            default:
                return new ErrorMsg(code, "error " + code);
        }
    }

    public static class ErrorMsg {
        private final int code;
        private final String description;

        ErrorMsg(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return code + ": " + description;
        }
    }
}
