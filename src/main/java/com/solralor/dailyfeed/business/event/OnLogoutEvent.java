/*
 * Carries a loginExpired flag. The false initialiser is always overwritten, because the single
 * constructor sets it.
 */
package com.solralor.dailyfeed.business.event;

public class OnLogoutEvent {
    private boolean loginExpired = false;

    public OnLogoutEvent(boolean loginExpired) {
        setLoginExpired(loginExpired);
    }

    /* Getters/Setters */

    public boolean isLoginExpired() {
        return loginExpired;
    }

    public void setLoginExpired(boolean loginExpired) {
        this.loginExpired = loginExpired;
    }
}
