/*
 * Signs the user in to one of several feed services, keeps the session in preferences and gives
 * the active service repository to the article and feed managers. Login, OAuth-URL and logout
 * requests arrive as bus events handled off the main thread, and results go back out as bus
 * events. initializeLogin restores a saved session at startup, while callLogin and renewAuthToken
 * write new tokens. Every preference read and write uses the context given to setContext, so it
 * should be set before any of these run. Repositories call renewAuthToken through a listener, and
 * it either stores a fresh token or logs out.
 */
package com.solralor.dailyfeed.business.manager;

import android.content.Context;

import com.solralor.dailyfeed.api.FeedBinRepository;
import com.solralor.dailyfeed.api.FeedHQRepository;
import com.solralor.dailyfeed.api.FeedlyRepository;
import com.solralor.dailyfeed.api.InoReaderRepository;
import com.solralor.dailyfeed.api.SubReaderRepository;
import com.solralor.dailyfeed.api.TheOldReaderRepository;
import com.solralor.dailyfeed.api.base.ServiceApiRepositoryBase;
import com.solralor.dailyfeed.api.common.AppHelper;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.common.HttpCallFailedException;
import com.solralor.dailyfeed.api.common.LogHelper;
import com.solralor.dailyfeed.api.common.OnErrorEvent;
import com.solralor.dailyfeed.api.common.PreferencesHelper;
import com.solralor.dailyfeed.api.common.StringHelper;
import com.solralor.dailyfeed.api.common.UnknownKeyException;
import com.solralor.dailyfeed.api.enumeration.ApiEnum;
import com.solralor.dailyfeed.business.action.GetOAuthLoginUrlAction;
import com.solralor.dailyfeed.business.action.LoginAction;
import com.solralor.dailyfeed.business.action.LogoutAction;
import com.solralor.dailyfeed.business.event.OnLoggedInEvent;
import com.solralor.dailyfeed.business.event.OnLoginFailedEvent;
import com.solralor.dailyfeed.business.event.OnLogoutEvent;
import com.solralor.dailyfeed.business.event.OnOAuthLoginUrlEvent;
import com.solralor.dailyfeed.business.repository.CacheRepository;
import com.solralor.dailyfeed.business.repository.DataRepository;
import com.solralor.dailyfeed.constant.Errors;
import com.solralor.dailyfeed.helper.AnalyticsHelper;

import java.io.IOException;

import org.json.JSONException;

/**
 * Lazily created singleton whose state is the active repository and the context used for
 * preferences.
 */
public class AuthenticationManager {

    /**
     * Replaces the static logger that renewAuthToken and callLogin use for their error logs.
     */
    public static void setLogHelper(LogHelper logHelper) {
        AuthenticationManager.logHelper = logHelper;
    }

    /**
     * Adapts the repository's renewal callback to renewAuthToken, so it returns true only when a
     * new token was stored.
     */
    private class TokenRenewalListener implements ServiceApiRepositoryBase.TokenRenewalListener {
        @Override
        public boolean renewToken() {
            return renewAuthToken();
        }
    }

    private static final String TAG = "AuthenticationManager";
    /**
     * callLogin writes all five session keys, logout removes all five, and renewAuthToken rewrites
     * only the token and its expiration.
     */
    private static final String PREF_API = "apiType";
    private static final String PREF_API_TOKEN = "apiToken";
    private static final String PREF_API_REFRESH_TOKEN = "refreshToken";
    private static final String PREF_API_TOKEN_EXPIRATION = "tokenExpiresIn";
    private static final String PREF_API_USER_ID = "apiUserId";
    private static LogHelper logHelper = LogHelper.getInstance();
    /**
     * Built on the first getInstance call.
     */
    private static AuthenticationManager instance = null;

    private DataRepository repository = DataRepository.getInstance();
    private CacheRepository cache = CacheRepository.getInstance();
    private ServiceApiRepositoryBase feedApi;
    /**
     * One listener shared by every repository initialized after a successful login or restore.
     */
    private ServiceApiRepositoryBase.TokenRenewalListener tokenRenewalListener = new TokenRenewalListener();

    private Context context = null;

    /**
     * Registering once with the bus lets the onEventAsync methods receive login, OAuth-URL and
     * logout actions.
     */
    private AuthenticationManager() {
        BusHelper.register(this);
    }

    public static AuthenticationManager getInstance() {
        if (instance == null) {
            instance = new AuthenticationManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ServiceApiRepositoryBase getFeedApi() {
        return feedApi;
    }

    public void setFeedApi(ServiceApiRepositoryBase feedApi) {
        this.feedApi = feedApi;
    }

    /**
     * Restores a session only when both the service name and the token are stored; otherwise
     * nothing is posted and no repository is set. A missing expiration reads as 0. ApiEnum.valueOf
     * throws IllegalArgumentException if the stored name matches no constant.
     */
    public void initializeLogin() {
        String apiName = PreferencesHelper.getPreferences(context, PREF_API, null);
        String authToken = PreferencesHelper.getPreferences(context, PREF_API_TOKEN, null);
        String refreshToken = PreferencesHelper.getPreferences(context, PREF_API_REFRESH_TOKEN, null);
        Long tokenExpiration = PreferencesHelper.getPreferences(context, PREF_API_TOKEN_EXPIRATION, 0L);
        String userId = PreferencesHelper.getPreferences(context, PREF_API_USER_ID, null);
        if (!StringHelper.isEmpty(apiName) && !StringHelper.isEmpty(authToken)) {
            ApiEnum api = ApiEnum.valueOf(apiName);
            ServiceApiRepositoryBase repository = createApiRepository(api);
            repository.initialize(authToken, refreshToken, tokenExpiration, userId, AppHelper.getAppPackage(context),
                    AppHelper.getAppVersion(context), tokenRenewalListener);
            setManagersApis(repository);
            AnalyticsHelper.getInstance().sendSelectedAPI(api.name());
            // false marks a restored session, unlike the true that onEventAsync(LoginAction) sends
            // after a fresh login.
            sendLoggedIn(api, repository.getRootCategoryId(), repository.getStarredCategoryId(), repository.getTokenExpiration(), false);
        }
    }

    /**
     * Each call returns a new, uninitialized repository. Any enum constant not listed here throws
     * UnknownKeyException.
     */
    public ServiceApiRepositoryBase createApiRepository(ApiEnum api) {
        switch (api) {
            case TheOldReader:
                return new TheOldReaderRepository();
            case Feedly:
                return new FeedlyRepository();
            case FeedHQ:
                return new FeedHQRepository();
            case FeedBin:
                return new FeedBinRepository();
            case InoReader:
                return new InoReaderRepository();
            case SubReader:
                return new SubReaderRepository();
            default:
                throw new UnknownKeyException();
        }
    }

    /**
     * Keeps this manager, ArticleManager and FeedManager on the same repository. Passing null, as
     * logout does, detaches all three.
     */
    private void setManagersApis(ServiceApiRepositoryBase repository) {
        setFeedApi(repository);
        ArticleManager.getInstance().setApi(repository);
        FeedManager.getInstance().setApi(repository);
    }

    /**
     * For OAuth the service is taken from the redirect URL, not from the action. If callLogin
     * fails, it has already posted the failure event, so nothing else happens here.
     */
    public void onEventAsync(LoginAction action) {
        ApiEnum api = action.getApi();
        if (action.isOAuth()) {
            api = ServiceApiRepositoryBase.getApiEnumFromOauthUrl(action.getOauthUrl());
        }
        ServiceApiRepositoryBase repository = createApiRepository(api);
        // Starts with no tokens and no renewal listener, because the login call must run before
        // any session exists.
        repository.initialize(null, null, null, null, AppHelper.getAppPackage(context), AppHelper.getAppVersion(context), null);
        if (callLogin(api, repository, action.getUsername(), action.getPassword(), action.getOauthUrl())) {
            // Reads back the values callLogin has just saved, then re-initializes with the renewal
            // listener so later token expiry can be handled.
            repository.initialize(PreferencesHelper.getPreferences(context, PREF_API_TOKEN, null),
                    PreferencesHelper.getPreferences(context, PREF_API_REFRESH_TOKEN, null),
                    PreferencesHelper.getPreferences(context, PREF_API_TOKEN_EXPIRATION, 0L),
                    PreferencesHelper.getPreferences(context, PREF_API_USER_ID, null),
                    AppHelper.getAppPackage(context), AppHelper.getAppVersion(context), tokenRenewalListener);
            setManagersApis(repository);
            AnalyticsHelper.getInstance().sendSelectedAPI(api.name());
            sendLoggedIn(api, repository.getRootCategoryId(), repository.getStarredCategoryId(), repository.getTokenExpiration(), true);
        }
    }

    /**
     * Builds a short-lived repository only to read its OAuth URL. It is never initialized or made
     * the active API.
     */
    public void onEventAsync(GetOAuthLoginUrlAction action) {
        ServiceApiRepositoryBase repository = createApiRepository(action.getApi());
        sendOAuthLoginUrl(action.getApi(), repository.getOAuthUrl());
    }

    public void onEventAsync(LogoutAction action) {
        logout(false);
    }

    /**
     * Called with true when token renewal fails and with false for a user LogoutAction. A JSON
     * error while clearing the saved category is reported but does not stop the logout.
     */
    public void logout(boolean sendNotification) {
        PreferencesHelper.removePreference(context, PREF_API);
        PreferencesHelper.removePreference(context, PREF_API_TOKEN);
        PreferencesHelper.removePreference(context, PREF_API_USER_ID);
        PreferencesHelper.removePreference(context, PREF_API_REFRESH_TOKEN);
        PreferencesHelper.removePreference(context, PREF_API_TOKEN_EXPIRATION);
        setManagersApis(null);
        cache.loadCategoryItemTree(null);
        cache.clear();
        try {
            repository.saveCategory(null);
        } catch (JSONException e) {
            AnalyticsHelper.getInstance().sendException(false, "logout: " + e.getMessage());
            sendError(OnErrorEvent.JSON_PARSE);
        }
        // Without removing the sticky login event, subscribers that register later would still get
        // the old session.
        BusHelper.removeSticky(OnLoggedInEvent.class);
        sendLogout(sendNotification);
    }

    /**
     * Returns false when no repository is active, when renewal throws, or when the service returns
     * a null token. In the last case it also logs out with a notification. On success the stored
     * refresh token and user id stay as they were. An IOException is only logged and posts no
     * error event.
     */
    public boolean renewAuthToken() {
        boolean result = false;
        if (getFeedApi() != null) {
            String authToken = null;
            try {
                authToken = getFeedApi().renewAuthToken();
                if (authToken == null) {
                    // logout clears feedApi, so any later renewal attempt returns false at once.
                    logout(true);
                } else {
                    Long tokenExpiration = getFeedApi().getTokenExpiration();
                    PreferencesHelper.setPreferences(context, PREF_API_TOKEN, authToken);
                    PreferencesHelper.setPreferences(context, PREF_API_TOKEN_EXPIRATION,
                            tokenExpiration == null ? 0L : tokenExpiration);
                    result = true;
                }
            } catch (HttpCallFailedException e) {
                AnalyticsHelper.getInstance().sendException(false, "renewAuthToken: " + e.getMessage());
                logHelper.error(TAG, "renewAuthToken", e);
                // HTTP failures are passed to FeedManager's handling, with UNKNOWN_EXCEPTION as
                // the fallback error.
                FeedManager.getInstance().handleHttpCallFailedException(e, OnErrorEvent.UNKNOWN_EXCEPTION);
            } catch (IOException e) {
                AnalyticsHelper.getInstance().sendException(false, "renewAuthToken: " + e.getMessage());
                logHelper.error(TAG, "renewAuthToken", e);
            } catch (JSONException e) {
                AnalyticsHelper.getInstance().sendException(false, "renewAuthToken: " + e.getMessage());
                logHelper.error(TAG, "renewAuthToken", e);
                sendError(OnErrorEvent.JSON_PARSE);
            } catch (Exception e) {
                AnalyticsHelper.getInstance().sendException(false, "renewAuthToken: " + e.getMessage());
                logHelper.error(TAG, "renewAuthToken", e);
                sendError(OnErrorEvent.UNKNOWN_EXCEPTION);
            }
        }
        return result;
    }

    /**
     * Success means a non-empty token. For example, an empty string "" counts as failure, and then
     * OnLoginFailedEvent is posted with INVALID_CREDENTIALS. That also happens after an exception
     * that has already posted its own error event. Every exception is caught, so onApiCallFinished
     * always matches the onApiCall above.
     */
    public boolean callLogin(ApiEnum api, ServiceApiRepositoryBase repository, String username, String password, String oauthUrl) {
        String authToken = null, userId = null, refreshToken = null;
        Long tokenExpiration = null;
        BusHelper.onApiCall();
        try {
            // A non-null oauthUrl selects the OAuth login. LoginAction's OAuth URL is null for
            // password logins.
            if (oauthUrl == null) {
                authToken = repository.login(username, password);
            } else {
                authToken = repository.login(oauthUrl);
            }
            // User id, refresh token and expiration are read only after a non-null token, so they
            // stay null otherwise.
            if (authToken != null) {
                userId = repository.getUserId();
                refreshToken = repository.getRefreshToken();
                tokenExpiration = repository.getTokenExpiration();
            }
        } catch (IOException e) {
            AnalyticsHelper.getInstance().sendException(false, "callLogin: " + e.getMessage());
            logHelper.error(TAG, "callLogin", e);
        } catch (JSONException e) {
            AnalyticsHelper.getInstance().sendException(false, "callLogin: " + e.getMessage());
            logHelper.error(TAG, "callLogin", e);
            sendError(OnErrorEvent.JSON_PARSE);
        } catch (Exception e) {
            AnalyticsHelper.getInstance().sendException(false, "callLogin: " + e.getMessage());
            logHelper.error(TAG, "callLogin", e);
            sendError(OnErrorEvent.UNKNOWN_EXCEPTION);
        }
        boolean result = false;
        if (!StringHelper.isEmpty(authToken)) {
            PreferencesHelper.setPreferences(context, PREF_API, api.toString());
            PreferencesHelper.setPreferences(context, PREF_API_TOKEN, authToken);
            PreferencesHelper.setPreferences(context, PREF_API_USER_ID, userId);
            PreferencesHelper.setPreferences(context, PREF_API_REFRESH_TOKEN, refreshToken);
            // A service that gives no expiration is stored as 0, the same default that
            // initializeLogin reads back.
            PreferencesHelper.setPreferences(context, PREF_API_TOKEN_EXPIRATION, tokenExpiration == null ? 0 : tokenExpiration);
            result = true;
        } else {
            sendLoginFailed(Errors.INVALID_CREDENTIALS);
        }
        BusHelper.onApiCallFinished();
        return result;
    }

    /**
     * Posted sticky so subscribers that register later still receive the session until logout
     * removes it.
     */
    private void sendLoggedIn(ApiEnum api, String rootCategoryId, String starredCategoryId, Long tokenExpiration, boolean sendNotification) {
        BusHelper.postSticky(new OnLoggedInEvent(api, rootCategoryId, starredCategoryId, tokenExpiration, sendNotification));
    }

    /**
     * Unlike the login event, these notices are not sticky, so only current subscribers receive
     * them.
     */
    private void sendLoginFailed(int customExceptionId) {
        BusHelper.post(new OnLoginFailedEvent(customExceptionId));
    }

    private void sendLogout(boolean sendNotification) {
        BusHelper.post(new OnLogoutEvent(sendNotification));
    }

    private void sendOAuthLoginUrl(ApiEnum api, String url) {
        BusHelper.post(new OnOAuthLoginUrlEvent(api, url));
    }

    private void sendError(int customExceptionId) {
        BusHelper.post(new OnErrorEvent(customExceptionId));
    }

}
