package com.solralor.dailyfeed.business.event;

/**
 * Carries the error code of a failed login.
 */
public class OnLoginFailedEvent {
    private int error;

    public OnLoginFailedEvent(int error) {
        setError(error);
    }

    /* Getters/Setters */

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }
}
