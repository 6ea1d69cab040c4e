/*
 * Unchecked exception that adds nothing beyond a serial version identifier.
 */
package com.solralor.dailyfeed.api.common;

public class UnknownKeyException extends RuntimeException {
    private static final long serialVersionUID = 12464572452L;
}
