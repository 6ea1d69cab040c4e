package com.solralor.dailyfeed.api.common;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solralor.dailyfeed.api.R;

import java.util.Date;

public abstract class AboutFragmentBase extends Fragment {

    private ImageView mAppLogo;
    private TextView mAppName, mFeedbackLink, mAppVersion, mAppCopyright, mLicensesLink;
    private BuffaloView mSolraLorLogo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        mAppLogo = (ImageView) view.findViewById(R.id.app_logo);
        mAppName = (TextView) view.findViewById(R.id.app_name);
        mFeedbackLink = (TextView) view.findViewById(R.id.feedback_link);
        mLicensesLink = (TextView) view.findViewById(R.id.licenses_link);
        mAppVersion = (TextView) view.findViewById(R.id.app_version);
        mAppCopyright = (TextView) view.findViewById(R.id.app_copyright);
        mSolraLorLogo = (BuffaloView) view.findViewById(R.id.solralor_logo);

        // Tapping the logo opens the subclass's URL; browser_error_no_client_installed is the
        // message passed for when no browser can open it.
        mAppLogo.setImageResource(getAppLogoRes());
        mAppLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.openUrl(getActivity(), getAppUrl(),
                        R.string.browser_error_no_client_installed);
            }
        });

        mAppName.setText(getAppName());

        mSolraLorLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentHelper.openUrl(getActivity(), R.string.solralor_url,
                        R.string.browser_error_no_client_installed);
            }
        });

        mAppVersion.setText(getAppVersion());
        // The about_copyright template receives the year of today's date, converted to text, as
        // its format argument.
        mAppCopyright.setText(String.format(ResourceHelper.getText(getActivity(),
                R.string.about_copyright), Integer.toString(DateHelper.getCurrentYear(new Date()))));
        // The feedback and licenses labels are wrapped in an underline span so they read as links.
        mFeedbackLink.setText(SpannableHelper.getUnderlineSpannable(SpannableHelper.getSpannable(
                ResourceHelper.getText(getActivity(), R.string.send_feedback))));
        mFeedbackLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The feedback email goes to the support address, and the app name is formatted
                // into the subject template. The body label and the missing-client message also
                // come from string resources.
                IntentHelper.sendEmail(getActivity(), getString(R.string.email_support_address),
                        String.format(getString(R.string.email_send_feedback_subject), getAppName()),
                        null, getString(R.string.send_feedback),
                        getString(R.string.email_error_no_client_installed));
            }
        });

        mLicensesLink.setText(SpannableHelper.getUnderlineSpannable(SpannableHelper.getSpannable(
                ResourceHelper.getText(getActivity(), R.string.open_source_licenses))));
        mLicensesLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new dialog instance and shows it under the tag "dialog".
                new LicensesDialog().show(getFragmentManager(), "dialog");
            }
        });

        return view;
    }

    protected abstract int getAppLogoRes();

    protected abstract String getAppName();

    protected abstract String getAppVersion();

    protected abstract String getAppUrl();
}
