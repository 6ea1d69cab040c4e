/*
 * Holds no state, so any two instances are interchangeable.
 */
package com.solralor.dailyfeed.business.action;

public class SyncUnreadAction {
    // No parameters
    public SyncUnreadAction() {
    }
}
