/*
 * Hosts the app's single fragment container and switches it between a login screen and the main
 * screen, based on bus events and the sticky logged-in event. The activity is registered with the
 * bus only while started; it reacts to initialization, login, logout and error events, and saves
 * feed, category and article state when stopped. It also owns the action bar color, animating
 * between colors through setThemeColor, keeping the status bar a darker shade, and carrying the
 * color across recreation. Intent data is handled once per resume, either as a deep link that may
 * start login or as a subscribe link that opens a confirmation dialog.
 */
package com.solralor.dailyfeed.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Toast;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.common.ColorHelper;
import com.solralor.dailyfeed.api.common.DebugHelper;
import com.solralor.dailyfeed.api.common.ExceptionHelper;
import com.solralor.dailyfeed.api.common.IntentHelper;
import com.solralor.dailyfeed.api.common.OnErrorEvent;
import com.solralor.dailyfeed.api.common.OnInitializedEvent;
import com.solralor.dailyfeed.api.common.PreferencesHelper;
import com.solralor.dailyfeed.base.TopFragmentBase;
import com.solralor.dailyfeed.business.action.LoginAction;
import com.solralor.dailyfeed.business.action.MarkArticlesAsReadAction;
import com.solralor.dailyfeed.business.event.OnLoggedInEvent;
import com.solralor.dailyfeed.business.event.OnLogoutEvent;
import com.solralor.dailyfeed.business.manager.ArticleManager;
import com.solralor.dailyfeed.business.manager.FeedManager;
import com.solralor.dailyfeed.constant.Errors;
import com.solralor.dailyfeed.dialog.ConfirmSubscribeDialog;
import com.solralor.dailyfeed.dialog.MessageDialog;
import com.solralor.dailyfeed.fragment.LoginFragment;
import com.solralor.dailyfeed.fragment.MainFragment;

import de.greenrobot.event.SubscriberExceptionEvent;

public class MainActivity extends AppCompatActivity
{
    /**
     * Bundle key under which the current action bar color survives recreation.
     */
    private static final String ACTIONBAR_COLOR = "actionbar_color";
    /**
     * The fragment now in the container; null until a restored fragment is found or initializeUi
     * sets one.
     */
    private TopFragmentBase mCurrentFragment;
    /**
     * Single drawable set as the action bar background; setThemeColor changes its color in place
     * instead of replacing the drawable.
     */
    private ColorDrawable mActionBarColor;
    private boolean mIsDarkTheme;
    /**
     * Running color animation, kept so that a new color request can cancel it.
     */
    private ValueAnimator mThemeAnimator;
    private int mDefaultThemeColor;
    private int mSlideDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate so that views inflated afterwards use it; the
        // flag is kept so that onStart can detect a change made in settings.
        mIsDarkTheme = PreferencesHelper.getPreferences(this, "darkThemePreference", false);
        setTheme(mIsDarkTheme ? R.style.AppThemeDark : R.style.AppThemeLight);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDefaultThemeColor = getResources().getColor(R.color.primary);
        mSlideDuration = getResources().getInteger(R.integer.slide_duration);
        mActionBarColor = new ColorDrawable();
        getSupportActionBar().setBackgroundDrawable(mActionBarColor);

        // After recreation the last displayed color is restored; setThemeColor animates to it from
        // the drawable's initial color.
        if (savedInstanceState != null)
        {
            setThemeColor(savedInstanceState.getInt(ACTIONBAR_COLOR));
        }
        else
        {
            setThemeColor(mDefaultThemeColor);
        }

        // On recreation the fragment manager has already restored the previous fragment; on a
        // first launch this is null and onStart builds the UI.
        mCurrentFragment = (TopFragmentBase)getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Registration comes before the checks below, so an OnInitializedEvent posted later still
        // reaches this activity.
        BusHelper.register(this);

        // The theme preference may have changed in SettingsActivity while this activity was
        // stopped; recreate applies the new theme.
        if (PreferencesHelper.getPreferences(this, "darkThemePreference", false) != mIsDarkTheme)
        {
            recreate();
        }

        // With no fragment, the UI is built here only if initialization is already done; otherwise
        // the OnInitializedEvent handler builds it. Because the activity is unregistered while
        // stopped, a logout in that time is caught by the second branch.
        if (mCurrentFragment == null && BusHelper.isInitialized())
        {
            initializeUi();
        }
        else if (mCurrentFragment instanceof MainFragment && !isLoggedIn())
        {
            showLoginFragment();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Uri uri = getIntent().getData();
        if (uri != null)
        {
            // A deep link only triggers a login, passing the full uri, and only when no one is
            // logged in; any other uri is offered as a subscription.
            if (uri.toString().startsWith("dailyfeed://")) // Deep linking
            {
                if (!isLoggedIn())
                {
                    BusHelper.post(new LoginAction(uri.toString()));
                }
            }
            else
            {
                // Subscribe uri
                ConfirmSubscribeDialog.create(uri.toString()).show(getSupportFragmentManager(), "confirm_subscribe_dialog");
            }

            // Clearing the data keeps the same uri from being handled again on every later resume.
            getIntent().setData(null);

        }
    }

    @Override
    protected void onStop()
    {
        // Unregistering first keeps bus events from reaching the activity while stopped; the saves
        // below run each time it stops, including when SettingsActivity opens over it.
        BusHelper.unregister(this);
        FeedManager.getInstance().saveCategoryTree();
        FeedManager.getInstance().saveFeedMetadata();
        ArticleManager.getInstance().saveLastArticles();
        BusHelper.post(new MarkArticlesAsReadAction(true, new String[0]));

        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Stores the drawable's current color, which is an intermediate blend if an animation is
        // running.
        outState.putInt(ACTIONBAR_COLOR, mActionBarColor.getColor());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
        // The current fragment gets the first chance at Back. True means it consumed the press.
        // Before initialization has finished there is no fragment yet.
        if (mCurrentFragment == null || !mCurrentFragment.onBackPressed())
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                // Up in the action bar behaves like Back, so the current fragment can consume it
                // first.
                onBackPressed();

                return true;

            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));

                return true;
        }

        // False leaves unhandled items to the normal menu processing, such as fragments.
        return false;
    }

    private boolean isLoggedIn()
    {
        // Login state is the presence of the sticky OnLoggedInEvent; no separate flag is kept.
        return BusHelper.getSticky(OnLoggedInEvent.class) != null;
    }

    private void initializeUi()
    {
        OnLoggedInEvent loggedInEvent = (OnLoggedInEvent)BusHelper.getSticky(OnLoggedInEvent.class);
        if (loggedInEvent == null)
        {
            showLoginFragment();
        }
        else
        {
            // No transition at startup; the animated variant is used for a fresh login.
            showMainFragment(false);
        }
    }

    private void showLoginFragment()
    {
        // Title, subtitle and color are reset so that nothing set for the main screen carries over
        // onto the login screen.
        setTitle(R.string.app_name);
        getSupportActionBar().setSubtitle(null);
        setThemeColor(mDefaultThemeColor);
        mCurrentFragment = new LoginFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, mCurrentFragment, "LoginFragment").commit();
    }

    private void showMainFragment(boolean animate)
    {
        mCurrentFragment = new MainFragment();
        getSupportFragmentManager().beginTransaction().setTransition(animate ? FragmentTransaction.TRANSIT_FRAGMENT_OPEN : FragmentTransaction.TRANSIT_NONE).
            replace(R.id.fragmentContainer, mCurrentFragment).commit();
    }

    public void setThemeColor(int color)
    {
        // Starting from the drawable's current color means a request made during an animation
        // blends on from the current shade instead of jumping. Example: halfway from red to blue,
        // a call with green animates from the purple mix to green.
        final int fromColor = mActionBarColor.getColor();

        if (mThemeAnimator != null)
        {
            mThemeAnimator.cancel();
        }

        // Returning after the cancel leaves the bar at the requested color with no animation
        // running.
        if (fromColor == color)
        {
            return;
        }

        mThemeAnimator = ValueAnimator.ofFloat(0f, 1f);
        mThemeAnimator.setDuration(mSlideDuration);
        mThemeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mThemeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // Each frame mixes the two colors by the eased fraction, 0 giving fromColor and 1
                // giving the target color.
                float fraction = animation.getAnimatedFraction();
                int blendedColor = ColorHelper.blendColors(fromColor, color, fraction);
                mActionBarColor.setColor(blendedColor);

                // setStatusBarColor exists only from Lollipop on; earlier versions keep the system
                // status bar color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // Statusbar color
                    getWindow().setStatusBarColor(ColorHelper.darkenColor(blendedColor));
                }
            }
        });

        mThemeAnimator.start();
    }

    public int getThemeColor()
    {
        return mActionBarColor.getColor();
    }

    // BUS

    public void onEventMainThread(OnInitializedEvent event)
    {
        initializeUi();
    }

    public void onEventMainThread(OnLoggedInEvent event)
    {
        // Only a login posted while this activity is registered arrives here, so the switch is
        // animated.
        showMainFragment(true);
    }

    public void onEventMainThread(OnLogoutEvent event)
    {
        showLoginFragment();
        // An expired login is also explained in a dialog; otherwise only the login screen appears.
        if (event.isLoginExpired())
        {
            MessageDialog.create(getString(R.string.logged_out), getString(R.string.login_expired_message))
                .show(getSupportFragmentManager(), "login_expired_dialog");
        }
    }

    public void onEventMainThread(OnErrorEvent event)
    {
        int errorId;
        // Error codes below 100 are general errors, 100 and above are service call errors
        switch (event.getError())
        {
            case OnErrorEvent.INITIALIZE:
                errorId = R.string.error_initialize;
                break;
            case OnErrorEvent.COULD_NOT_SAVE_DATA_LOCALLY:
                errorId = R.string.error_could_not_save_data_locally;
                break;
            case OnErrorEvent.CONNECTION_TIMEOUT:
                errorId = R.string.error_connection_timeout;
                break;
            case OnErrorEvent.CLIENT_PROTOCOL:
                errorId = R.string.error_client_protocol;
                break;
            case OnErrorEvent.IO:
                errorId = R.string.error_io;
                break;
            case OnErrorEvent.JSON_PARSE:
                errorId = R.string.error_json_parse;
                break;
            case OnErrorEvent.XML_PARSE:
                errorId = R.string.error_xml_parse;
                break;
            case OnErrorEvent.CSV_PARSE:
                errorId = R.string.error_csv_parse;
                break;
            case Errors.INVALID_CREDENTIALS:
                errorId = R.string.error_invalid_credentials;
                break;
            case Errors.MARK_AS_READ_CALL_FAILED:
                errorId = R.string.error_mark_as_read_call_failed;
                break;
            case Errors.SUBSCRIBE_CALL_FAILED:
                errorId = R.string.error_subscribe_call_failed;
                break;
            case Errors.UNSUBSCRIBE_CALL_FAILED:
                errorId = R.string.error_unsubscribe_call_failed;
                break;
            case Errors.RENAME_FEED_CALL_FAILED:
                errorId = R.string.error_rename_feed_call_failed;
                break;
            default:
                errorId = R.string.error_unknown;
        }
        // Codes without a case fall to error_unknown, so a new error code shows a generic message
        // until it gets its own case.
        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
    }

    public void onEventMainThread(SubscriberExceptionEvent event)
    {
        // Mails the stack trace of an exception thrown inside a bus subscriber, but only when
        // DebugHelper reports debug mode; otherwise the event is ignored.
        if (DebugHelper.isDebug())
        {
            IntentHelper.sendEmail(this,
                "developer@mail.example",
                "Daily Feed Uncaught Exception",
                ExceptionHelper.getStackTraceString(event.throwable),
                "Please send error",
                null);
        }
    }
}
