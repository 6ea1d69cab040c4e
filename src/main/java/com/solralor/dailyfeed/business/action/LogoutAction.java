/*
 * Holds no fields and its constructor does nothing, so only the type carries meaning.
 */
package com.solralor.dailyfeed.business.action;

public class LogoutAction {
    public LogoutAction() {
    }
}
