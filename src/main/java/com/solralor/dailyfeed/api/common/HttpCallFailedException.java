/*
 * Checked exception for failed HTTP calls that carries a reason code alongside the usual message.
 * The reason starts as Unknown and changes only through the reason constructor or the setter. The
 * no-argument and message-only constructors therefore both leave it as Unknown.
 */
package com.solralor.dailyfeed.api.common;

import java.net.HttpURLConnection;

public class HttpCallFailedException extends Exception {

    private static final long serialVersionUID = 12897314634L;

    public enum CallFailedReason {
        Unknown(0), Unauthorized(HttpURLConnection.HTTP_UNAUTHORIZED);

        // private constructor
        private CallFailedReason(int value) {
            this.value = value;
        }

        private final int value;

        public int getValue() {
            return value;
        }

        /**
         * Searches the constants one by one by their numeric value. For example, 401 maps to
         * Unauthorized and 0 maps to Unknown, while any other value, such as 500, throws
         * IllegalArgumentException instead of returning null.
         */
        public static CallFailedReason fromValue(int val) {
            CallFailedReason found = null;
            for (CallFailedReason r : CallFailedReason.values()) {
                if (r.value == val) {
                    found = r;
                    break;
                }
            }
            if (found != null) {
                return found;
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    private CallFailedReason reason = CallFailedReason.Unknown;

    public HttpCallFailedException() {

    }

    public HttpCallFailedException(CallFailedReason reason) {
        setReason(reason);
    }

    public HttpCallFailedException(String detailMessage) {
        super(detailMessage);
    }

    public CallFailedReason getReason() {
        return reason;
    }

    public void setReason(CallFailedReason reason) {
        this.reason = reason;
    }
}
