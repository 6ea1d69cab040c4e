/*
 * Sets up process-wide singletons once when the app process starts, before any activity runs.
 * Helpers and managers that need a context receive the application context, then login state is
 * initialized and an InitializeAction is posted on the bus so that work waiting for startup can
 * begin.
 */
package com.solralor.dailyfeed;

import android.app.Application;

import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.common.DebugHelper;
import com.solralor.dailyfeed.api.common.InitializeAction;
import com.solralor.dailyfeed.business.manager.ArticleManager;
import com.solralor.dailyfeed.business.manager.AuthenticationManager;
import com.solralor.dailyfeed.business.manager.FeedManager;
import com.solralor.dailyfeed.business.repository.CacheRepository;
import com.solralor.dailyfeed.business.repository.DataRepository;
import com.solralor.dailyfeed.helper.AnalyticsHelper;
import com.solralor.dailyfeed.helper.PreferencesHelper;

public class DailyFeedApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        initialization();
    }

    private void initialization()
    {
        DebugHelper.initialize(this);
        AnalyticsHelper.getInstance().initialize(this, R.xml.app_tracker);
        AuthenticationManager.getInstance().setContext(this);

        // Static initialization
        CacheRepository.getInstance();
        DataRepository.getInstance().setContext(this);
        FeedManager.getInstance();
        ArticleManager.getInstance().setContext(this);
        PreferencesHelper.getInstance().setContext(this);

        // Runs last so that every repository and manager above already exists and holds its
        // context when login starts and the bus announces initialization.
        AuthenticationManager.getInstance().initializeLogin();
        BusHelper.post(new InitializeAction());
    }
}
