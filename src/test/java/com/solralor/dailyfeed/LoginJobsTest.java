/*
 * Drives MainActivity through Robolectric to check the login flows end to end. It covers the list
 * of service buttons, password logins on The Old Reader and InoReader, the Feedly round trip
 * through the browser, a back press before the app has started, a restart that reloads saved
 * state, and an expired Feedly login. Each test starts the app through the base class and acts on
 * views. It waits on the visible texts or on the intents the activity started, then tears down
 * every ActivityController it built with pause, stop and destroy. loginWithFeedly and
 * restartProcess hold the multi-step setups that several tests share; the Feedly one reads the
 * redirect from the local service held in service.
 */
package com.solralor.dailyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solralor.dailyfeed.activity.MainActivity;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.common.OnInitializedEvent;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.business.repository.CacheRepository;
import com.solralor.dailyfeed.dialog.MessageDialog;
import com.solralor.dailyfeed.fragment.ArticleListFragment;
import com.solralor.dailyfeed.fragment.LoginFragment;
import com.solralor.dailyfeed.stub.ReaderServiceStub;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * service, startApp, login, open, waitFor, visibleTexts, screenFragment, findText, clickMenu,
 * startWithLink and resetApp are not imported, so they come from AppTestBase.
 */
public class LoginJobsTest extends AppTestBase {

    @Test
    public void startShowsOneButtonPerEnabledServiceSortedByName() {
        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();

        assertTrue(screenFragment(activity) instanceof LoginFragment);
        ViewGroup services = activity.findViewById(R.id.serviceContainer);
        List<String> names = new ArrayList<>();
        // Every child of serviceContainer is read as a TextView, so the list below checks both the
        // count and the order of the buttons: an extra, missing or misplaced name fails it.
        for (int i = 0; i < services.getChildCount(); i++) {
            names.add(((TextView) services.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Feedly", "InoReader", "The Old Reader"), names);
        // Ends the lifecycle that startApp began; every test does this for each controller it
        // creates.
        controller.pause().stop().destroy();
    }

    @Test
    public void logsInWithPasswordOnTheOldReader() {
        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();

        login(activity, "The Old Reader", "secret");
        // Only "Tech" is awaited; once it shows, the assertion below checks the rest of the tree:
        // the two fixed entries, both categories and the feed Morning Notes.
        waitFor("the categories", () -> visibleTexts(activity.getWindow().getDecorView()).contains("Tech"));

        assertTrue(visibleTexts(activity.getWindow().getDecorView())
                .containsAll(Arrays.asList("All articles", "Starred articles", "News", "Tech", "Morning Notes")));
        // 40 is the root's unread count, which RepositoryParsingTest derives as News 4 + Tech 34 +
        // Morning Notes 2.
        assertEquals("40", activity.getSupportActionBar().getSubtitle());
        controller.pause().stop().destroy();
    }

    @Test
    public void wrongPasswordSaysLoginFailedAndTheRetryLogsInToInoReader() {
        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();

        login(activity, "InoReader", "wrong");
        // A failed login must leave the login form in place with its button enabled again, which
        // the next two asserts check before the same form is reused.
        waitFor("the failure toast", () -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
        View loginButton = activity.findViewById(R.id.loginButton);
        assertTrue(loginButton.isEnabled());
        assertTrue(screenFragment(activity) instanceof LoginFragment);

        ((EditText) activity.findViewById(R.id.passwordView)).setText("secret");
        // Only the password changes; the chosen service and the other fields stay as they were for
        // the first attempt.
        loginButton.performClick();
        waitFor("the categories", () -> visibleTexts(activity.getWindow().getDecorView()).contains("Tech"));
        controller.pause().stop().destroy();
    }

    @Test
    public void logsInWithFeedlyThroughTheBrowser() throws Exception {
        ActivityController<MainActivity> controller = startApp();

        // loginWithFeedly pauses and stops this first controller and returns a second one, so both
        // need tearing down.
        ActivityController<MainActivity> returned = loginWithFeedly(controller);

        assertTrue(visibleTexts(returned.get().getWindow().getDecorView())
                .containsAll(Arrays.asList("All articles", "News", "Tech", "Morning Notes")));
        returned.pause().stop().destroy();
        // controller was already paused and stopped inside loginWithFeedly, so only destroy is
        // left.
        controller.destroy();
    }

    @Test
    public void feedlyLoginStartsAgainAfterComingBackFromTheBrowser() {
        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();
        // Clicking a service's button brings up the login form; the wait holds until the form's
        // alpha reaches 1.
        findText(activity.getWindow().getDecorView(), "Feedly").performClick();
        waitFor("the login form", () -> activity.findViewById(R.id.loginForm).getAlpha() == 1f);
        View loginButton = activity.findViewById(R.id.loginButton);
        loginButton.performClick();
        // getNextStartedActivity removes the intent it returns, so the second wait below passes
        // only if a new browser intent is started.
        waitFor("the browser", () -> shadowOf(activity).getNextStartedActivity() != null);

        // Pausing and resuming acts like coming back from the browser without a code; the button
        // must be usable again for a second attempt.
        controller.pause().resume();
        assertTrue(loginButton.isEnabled());
        loginButton.performClick();
        waitFor("the browser again", () -> shadowOf(activity).getNextStartedActivity() != null);
        controller.pause().stop().destroy();
    }

    @Test
    public void backBeforeTheAppHasStartedClosesIt() {
        // The sticky OnInitializedEvent is removed only after initialization has finished, so the
        // activity built below starts without it.
        waitFor("the app's start", BusHelper::isInitialized);
        // As on a fresh start whose initialization has not finished yet: no screen is set.
        BusHelper.removeSticky(OnInitializedEvent.class);
        // Built directly with Robolectric instead of startApp; setup runs create, start and
        // resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().onBackPressed();
        // isFinishing shows that the back press closed the activity, since there is no screen to
        // go back from.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void restartShowsTheSavedTreeAndRestoresTheLastArticles() throws Exception {
        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();
        login(activity, "The Old Reader", "secret");
        waitFor("the categories", () -> visibleTexts(activity.getWindow().getDecorView()).contains("Morning Notes"));
        open(activity, "Morning Notes");
        waitFor("the articles", () -> visibleTexts(activity.getWindow().getDecorView()).contains("Keep a short to-do list"));
        // feedId comes from the ArticleListFragment among the screen's child panes; if there are
        // several, the last one wins, and if there are none, assertNotNull fails.
        String feedId = null;
        for (Fragment pane : screenFragment(activity).getChildFragmentManager().getFragments()) {
            if (pane instanceof ArticleListFragment) {
                feedId = ((ArticleListFragment) pane).getCategoryId();
            }
        }
        assertNotNull(feedId);
        controller.pause().stop().destroy();

        // Nothing from the first run survives here except what it saved.
        ActivityController<MainActivity> restarted = restartProcess();

        MainActivity again = restarted.get();
        // No login happens after the restart, so these categories can only come from the saved
        // tree.
        waitFor("the saved categories", () -> visibleTexts(again.getWindow().getDecorView())
                .containsAll(Arrays.asList("All articles", "News", "Tech", "Morning Notes")));
        // Copied into a final local because feedId is assigned in the loop and so cannot be
        // captured by the lambda.
        String lastFeedId = feedId;
        // Until the last feed's articles are restored into the cache, this returns null.
        waitFor("the last articles", () -> CacheRepository.getInstance().getCategoryItemArticles(lastFeedId) != null);
        List<String> titles = new ArrayList<>();
        for (Article article : CacheRepository.getInstance().getCategoryItemArticles(feedId).getArticles()) {
            titles.add(article.getTitle());
        }
        // The title list is the assert's message, so a failure shows which titles were actually
        // restored.
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Start the day with a walk", "Keep a short to-do list")));
        restarted.pause().stop().destroy();
    }

    @Test
    public void expiredFeedlyLoginLogsOutAndSaysSo() throws Exception {
        ActivityController<MainActivity> controller = startApp();
        ActivityController<MainActivity> returned = loginWithFeedly(controller);
        MainActivity activity = returned.get();

        // Replaces the service with a new ReaderServiceStub that is started on port 0, so the
        // system picks a free port, and published as dailyfeed.server. The test expects the new
        // service to reject the token from the Feedly login, so the refresh finds the login
        // expired.
        service.stop();
        service = new ReaderServiceStub();
        service.start(0);
        System.setProperty("dailyfeed.server", service.getUrl());
        clickMenu(activity, R.id.menu_refresh);

        waitFor("the login screen", () -> screenFragment(activity) instanceof LoginFragment);
        // The dialog is looked up by the tag login_expired_dialog, and the cast below requires it
        // to be a MessageDialog.
        waitFor("the logged out dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("login_expired_dialog") != null);
        MessageDialog dialog = (MessageDialog) activity.getSupportFragmentManager().findFragmentByTag("login_expired_dialog");
        assertTrue(dialog.getDialog().isShowing());
        assertNotNull(findText(dialog.getDialog().getWindow().getDecorView(), "Logged out"));
        returned.pause().stop().destroy();
        controller.destroy();
    }

    /**
     * Presses login on the Feedly button, plays the browser at the stand-in and hands the link it
     * redirects to back to a new MainActivity, as the launcher does; waits for the categories.
     */
    private ActivityController<MainActivity> loginWithFeedly(ActivityController<MainActivity> controller) throws Exception {
        MainActivity activity = controller.get();
        findText(activity.getWindow().getDecorView(), "Feedly").performClick();
        waitFor("the login form", () -> activity.findViewById(R.id.loginForm).getAlpha() == 1f);
        activity.findViewById(R.id.loginButton).performClick();
        // peek waits without consuming the intent, so getNextStartedActivity below can still take
        // it.
        waitFor("the browser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getDataString();
        // The link must be Feedly's auth endpoint; its prefix is rerouted to the local service
        // below.
        assertTrue(url, url.startsWith("https://cloud.feedly.com/v3/auth/auth?"));
        // Pauses and stops the first activity as leaving for the browser would; the caller
        // destroys it.
        controller.pause().stop();

        HttpURLConnection page = (HttpURLConnection) new URL(
                url.replace("https://cloud.feedly.com/", service.getUrl() + "/cloud.feedly.com/")).openConnection();
        page.setInstanceFollowRedirects(false);
        // Reading a header sends the request implicitly; no explicit connect call is needed.
        String link = page.getHeaderField("Location");
        page.disconnect();
        // state=2 is the value that getApiEnumFromOauthUrl maps to Feedly, as LoginRulesTest
        // checks.
        assertTrue(link, link.startsWith("dailyfeed://localhost?code=") && link.endsWith("&state=2"));

        return startWithLink(Uri.parse(link));
    }

    /**
     * Drops the app's singletons and bus (the stand-in stops too), reruns the application's own
     * start on the saved preferences, and starts MainActivity.
     */
    private ActivityController<MainActivity> restartProcess() throws Exception {
        // The reset must come before onCreate, so the application's start runs on freshly dropped
        // singletons and only the saved preferences carry over.
        resetApp();
        RuntimeEnvironment.getApplication().onCreate();
        return startApp();
    }
}
