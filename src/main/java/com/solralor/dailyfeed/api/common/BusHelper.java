/*
 * Wraps the default greenrobot EventBus behind static methods and counts outstanding API calls.
 * When the first call begins, a sticky OnAPICallEvent is raised. When the last one finishes, that
 * event is removed and OnAPICallFinishedEvent is posted, so hasAPICall tells late subscribers
 * whether work is in progress. isInitialized likewise checks for a sticky OnInitializedEvent.
 */
package com.solralor.dailyfeed.api.common;

import de.greenrobot.event.EventBus;

public class BusHelper {
    private final static String TAG = "BusHelper";
    private static LogHelper logHelper = LogHelper.getInstance();
    private static EventBus instance;
    private static int apiCallCount = 0;

    public static void setLogHelper(LogHelper helper) {
        logHelper = helper;
    }

    private static EventBus getBus() {
        if (instance == null) {
            instance = EventBus.getDefault();
        }
        return instance;
    }

    public static void post(Object event) {
        getBus().post(event);
    }

    public static void postSticky(Object event) {
        getBus().postSticky(event);
    }

    public static void removeSticky(Class<?> eventType) {
        getBus().removeStickyEvent(eventType);
    }

    public static void register(Object subscriber) {
        getBus().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        getBus().unregister(subscriber);
    }

    public static boolean isInitialized() {
        return getSticky(OnInitializedEvent.class) != null;
    }

    public static Object getSticky(Class<?> eventType) {
        return getBus().getStickyEvent(eventType);
    }

    public static boolean hasAPICall() { return getSticky(OnAPICallEvent.class) != null; }

    /**
     * Each onApiCall must be matched by one onApiCallFinished; only the step from 0 to 1 posts the
     * sticky event.
     */
    public static void onApiCall() {
        if(apiCallCount == 0) {
            postSticky(new OnAPICallEvent());
            logHelper.debug(TAG, "onApiCall Event Send");
        }
        ++ apiCallCount;
        logHelper.debug(TAG, "onApiCall Count " + apiCallCount);
    }

    /**
     * The check runs before the decrement, so the events fire on the call that takes the count
     * from 1 to 0. Example: two starts followed by two finishes post the finished event only on
     * the second finish.
     */
    public static void onApiCallFinished() {
        if(apiCallCount == 1) {
            removeSticky(OnAPICallEvent.class);
            post(new OnAPICallFinishedEvent());
            logHelper.debug(TAG, "onApiCallFinished Event Send");
        }
        -- apiCallCount;
        logHelper.debug(TAG, "onApiCallFinished Count " + apiCallCount);
    }
}
