package com.solralor.dailyfeed.fragment;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.business.action.LogoutAction;

/**
 * The settings list: the dark theme switch (saved under darkThemePreference), log out, and the about
 * page, which opens over the list.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if ("logout".equals(preference.getKey())) {
            BusHelper.post(new LogoutAction());
            getActivity().finish();
            return true;
        }
        if ("about".equals(preference.getKey())) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new AboutFragment())
                    .addToBackStack(null).commit();
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Back on the about page returns to the list.
     */
    public boolean onBackPressed() {
        if (getActivity().getFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }
}
