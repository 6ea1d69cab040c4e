/*
 * Shows the settings screen as a framework fragment over the content area, with the theme chosen
 * from the same dark-theme preference that MainActivity reads. Back and Up both go to the fragment
 * first, and the activity only handles them when the fragment does not.
 */
package com.solralor.dailyfeed.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.PreferencesHelper;
import com.solralor.dailyfeed.fragment.SettingsFragment;

public class SettingsActivity extends AppCompatActivity
{
    private final static String SETTINGS_TAG = "settings";
    private SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(PreferencesHelper.getPreferences(this, "darkThemePreference", false) ?
                R.style.AppThemeDark : R.style.AppThemeLight);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The fragment is added only on a first creation; after recreation the fragment manager
        // has restored it, so it is found again by tag and no duplicate is stacked.
        if (savedInstanceState == null)
        {
            mSettingsFragment = new SettingsFragment();
            getFragmentManager().beginTransaction().add(android.R.id.content, mSettingsFragment, SETTINGS_TAG).commit();
        }
        else
        {
            mSettingsFragment = (SettingsFragment)getFragmentManager().findFragmentByTag(SETTINGS_TAG);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed()
    {
        // The fragment returns true when it consumed Back; only otherwise does the default
        // handling close the activity.
        if (!mSettingsFragment.onBackPressed())
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                onBackPressed();

                return true;
        }

        return false;
    }
}
