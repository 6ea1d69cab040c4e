/*
 * Bundles an ApiEnum value, root and starred category ids, a token lifetime and a loginOperation
 * flag. The constructor stores all five through the setters, and each remains writable afterwards.
 */
package com.solralor.dailyfeed.business.event;

import com.solralor.dailyfeed.api.enumeration.ApiEnum;

public class OnLoggedInEvent {
    private ApiEnum api;
    private String rootCategoryId;
    private String starredCategoryId;
    /**
     * This is a boxed Long, so it can hold null. Unboxing a null value into a long, for arithmetic
     * or comparison, throws NullPointerException.
     */
    private Long tokenExpiresIn;
    private boolean loginOperation;

    /**
     * The last argument, isLoginOperation, is stored as loginOperation and read back through
     * isLoginOperation.
     */
    public OnLoggedInEvent(ApiEnum api,
                           String rootCategoryId,
                           String starredCategoryId,
                           Long tokenExpiresIn,
                           boolean isLoginOperation) {
        // Each value is stored with no check, so null for the api or either category id passes
        // through.
        setApi(api);
        setRootCategoryId(rootCategoryId);
        setStarredCategoryId(starredCategoryId);
        setTokenExpiresIn(tokenExpiresIn);
        setLoginOperation(isLoginOperation);
    }

    /* Getters/Setters */

    public ApiEnum getApi() {
        return api;
    }

    public void setApi(ApiEnum api) {
        this.api = api;
    }

    public String getRootCategoryId() {
        return rootCategoryId;
    }

    public void setRootCategoryId(String rootCategoryId) {
        this.rootCategoryId = rootCategoryId;
    }

    public String getStarredCategoryId() {
        return starredCategoryId;
    }

    public void setStarredCategoryId(String starredCategoryId) {
        this.starredCategoryId = starredCategoryId;
    }

    public Long getTokenExpiresIn() {
        return tokenExpiresIn;
    }

    public void setTokenExpiresIn(Long tokenExpiresIn) {
        this.tokenExpiresIn = tokenExpiresIn;
    }

    public boolean isLoginOperation() {
        return loginOperation;
    }

    public void setLoginOperation(boolean loginOperation) {
        this.loginOperation = loginOperation;
    }
}
