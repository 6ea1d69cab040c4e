/*
 * Supplies the logo, name, link and version that the inherited about page shows, and reports a
 * screen view each time the fragment starts.
 */
package com.solralor.dailyfeed.fragment;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.AboutFragmentBase;
import com.solralor.dailyfeed.api.common.AppHelper;
import com.solralor.dailyfeed.helper.AnalyticsHelper;

/**
 * Fragment that shows an "about" page.
 */
public class AboutFragment extends AboutFragmentBase {

	@Override
	protected int getAppLogoRes() {
		return R.drawable.ic_about_icon;
	}

	@Override
	protected String getAppName() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getAppUrl() {
		return "http://app.example";
	}

	@Override
	protected String getAppVersion() {
		return AppHelper.getAppVersion(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		// This runs on every start, so returning to this page reports another view.
		AnalyticsHelper.getInstance().sendScreenView("AboutFragment");
	}
}
