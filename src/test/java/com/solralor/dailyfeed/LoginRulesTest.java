/*
 * Checks two login rules without the UI. First, the state parameter of an OAuth callback link
 * picks the service. Second, failed logins through AuthenticationManager store no api type or
 * token and leave no API call pending. newRepository prepares each repository with only a package
 * name and a version, so each attempt starts without a saved token.
 */
package com.solralor.dailyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solralor.dailyfeed.api.FeedlyRepository;
import com.solralor.dailyfeed.api.TheOldReaderRepository;
import com.solralor.dailyfeed.api.base.ServiceApiRepositoryBase;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.enumeration.ApiEnum;
import com.solralor.dailyfeed.business.manager.AuthenticationManager;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginRulesTest extends AppTestBase {

    @Test
    public void oauthLinkStateNamesTheService() {
        // A link whose state is 2 names Feedly; a missing or empty state gives null, while an
        // unknown number such as 42 throws IllegalArgumentException.
        assertEquals(ApiEnum.Feedly, ServiceApiRepositoryBase.getApiEnumFromOauthUrl("dailyfeed://localhost?code=c1&state=2"));
        assertEquals(ApiEnum.InoReader, ApiEnum.fromValue(7));
        assertNull(ServiceApiRepositoryBase.getApiEnumFromOauthUrl("dailyfeed://localhost?code=c1"));
        assertNull(ServiceApiRepositoryBase.getApiEnumFromOauthUrl("dailyfeed://localhost?code=c1&state="));
        assertThrows(IllegalArgumentException.class,
                () -> ServiceApiRepositoryBase.getApiEnumFromOauthUrl("dailyfeed://localhost?code=c1&state=42"));
    }

    @Test
    public void failedLoginsStoreNothing() {
        AuthenticationManager manager = AuthenticationManager.getInstance();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        // Three ways to fail in turn: a wrong password, an unknown Feedly code, and below, a
        // service that is no longer running.
        assertFalse(manager.callLogin(ApiEnum.TheOldReader, newRepository(new TheOldReaderRepository()),
                "reader@mail.example", "wrong", null));
        assertFalse(manager.callLogin(ApiEnum.Feedly, newRepository(new FeedlyRepository()),
                null, null, "dailyfeed://localhost?code=unknown&state=2"));
        // With the service stopped, even the right password must fail.
        service.stop();
        assertFalse(manager.callLogin(ApiEnum.TheOldReader, newRepository(new TheOldReaderRepository()),
                "reader@mail.example", "secret", null));

        // These checks run only after all three attempts, so a value stored by any of them fails
        // the test.
        assertFalse(preferences.contains("apiType"));
        assertFalse(preferences.contains("apiToken"));
        assertFalse(BusHelper.hasAPICall());
    }

    private static ServiceApiRepositoryBase newRepository(ServiceApiRepositoryBase repository) {
        // Only the package name and version are given; all other arguments are null.
        repository.initialize(null, null, null, null, "com.solralor.dailyfeed", "1.8.1", null);
        return repository;
    }
}
