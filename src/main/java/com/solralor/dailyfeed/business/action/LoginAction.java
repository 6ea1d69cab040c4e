/*
 * Holds the inputs of one login request, in one of two disjoint forms chosen by the constructor.
 */
package com.solralor.dailyfeed.business.action;

import com.solralor.dailyfeed.api.enumeration.ApiEnum;

/**
 * A user name and password login for one service, or an OAuth login from the callback url, whose
 * state parameter names the service.
 */
public class LoginAction {
    /**
     * Null in the OAuth form, where the callback url names the service instead.
     */
    private ApiEnum api;
    private String username;
    private String password;
    private String oauthUrl;
    private boolean oAuth;

    /**
     * This form leaves oauthUrl null and oAuth false, so isOAuth tells a handler to read api,
     * username and password.
     */
    public LoginAction(ApiEnum api, String username, String password) {
        setApi(api);
        setUsername(username);
        setPassword(password);
    }

    /**
     * This form leaves api, username and password null; a handler must take the service from the
     * url rather than from getApi.
     */
    public LoginAction(String oauthUrl) {
        setOauthUrl(oauthUrl);
        setOAuth(true);
    }

    /* Getters/Setters */

    public ApiEnum getApi() {
        return api;
    }

    public void setApi(ApiEnum api) {
        this.api = api;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOauthUrl() {
        return oauthUrl;
    }

    public void setOauthUrl(String oauthUrl) {
        this.oauthUrl = oauthUrl;
    }

    public boolean isOAuth() {
        return oAuth;
    }

    public void setOAuth(boolean oAuth) {
        this.oAuth = oAuth;
    }
}
