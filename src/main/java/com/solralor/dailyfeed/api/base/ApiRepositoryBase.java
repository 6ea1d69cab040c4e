/*
 * Holds what all API repositories share: a single static OkHttpClient, a replaceable static
 * logger, and the contract for the enum value, base URL and auth headers. initialize adds a
 * logging interceptor to the shared client in debug builds.
 */
package com.solralor.dailyfeed.api.base;

import com.solralor.dailyfeed.api.common.DebugHelper;
import com.solralor.dailyfeed.api.common.LogHelper;
import com.solralor.dailyfeed.api.enumeration.ApiEnum;
import com.solralor.dailyfeed.api.helper.LoggingInterceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

public abstract class ApiRepositoryBase {
    private static final String TAG = "ApiRepositoryBase";

    protected static final boolean DEBUG = false;

    protected static LogHelper logHelper = LogHelper.getInstance();

    /**
     * Because the client is static, every repository instance and subclass uses the same client
     * and the same interceptor list.
     */
    private static final OkHttpClient okClient = new OkHttpClient();

    private static boolean addedLoggingInterceptor = false;

    public OkHttpClient getOkClient() {
        return okClient;
    }

    public static void setLogHelper(LogHelper logHelper) {
        ApiRepositoryBase.logHelper = logHelper;
    }

    public void initialize() {
        // The static flag stops repeated initialize calls on any instance from adding a second
        // logging interceptor.
        if(DebugHelper.isDebug() && !addedLoggingInterceptor) {
            getOkClient().interceptors().add(new LoggingInterceptor(logHelper));
            addedLoggingInterceptor = true;
        }
    }

    public abstract ApiEnum getApiEnum();

    public abstract String getApiUrl();

    /**
     * By default no headers are added; subclasses override this and may call super first.
     */
    public void addAuthHeaders(Request.Builder builder) {
    }
}
