package com.solralor.dailyfeed.api.common;

/**
 * Holds how an API call should be served, chosen from three action types. The no-argument
 * constructor picks Both, and the other constructor stores the given type as is, null included.
 */
public class ApiCallActionBase {
    public enum ApiCallActionType { CacheOrApi, Api, Both }
    private static final ApiCallActionType DEFAULT_ACTION_TYPE = ApiCallActionType.Both;
    private ApiCallActionType actionType;

    public ApiCallActionType getActionType() {
        return actionType;
    }

    public void setActionType(ApiCallActionType actionType) {
        this.actionType = actionType;
    }

    public ApiCallActionBase() {
        setActionType(DEFAULT_ACTION_TYPE);
    }

    public ApiCallActionBase(ApiCallActionType actionType) {
        setActionType(actionType);
    }
}
