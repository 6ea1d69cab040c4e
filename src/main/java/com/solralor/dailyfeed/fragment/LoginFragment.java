/*
 * Login screen that lists one button per enabled service, sorted by display name. Tapping a
 * service stores it in mApiType, hides the title and the other buttons, and fades in the login
 * form, hiding the credential fields for OAuth services. For OAuth, login posts
 * GetOAuthLoginUrlAction and the returned URL is opened in a view intent. Otherwise it hides the
 * keyboard and posts a LoginAction with the typed username and password. Back while a service is
 * selected fades the form out and restores the list, and bus events re-enable the login button.
 */
package com.solralor.dailyfeed.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.enumeration.ApiEnum;
import com.solralor.dailyfeed.api.enumeration.ApiLoginEnum;
import com.solralor.dailyfeed.base.TopFragmentBase;
import com.solralor.dailyfeed.business.action.GetOAuthLoginUrlAction;
import com.solralor.dailyfeed.business.action.LoginAction;
import com.solralor.dailyfeed.business.event.OnLoginFailedEvent;
import com.solralor.dailyfeed.business.event.OnOAuthLoginUrlEvent;
import com.solralor.dailyfeed.helper.AnalyticsHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoginFragment extends TopFragmentBase implements View.OnClickListener, EditText.OnEditorActionListener {
    private ViewGroup mServiceContainer;
    private View mTitle;
    private View mLoginForm;
    private Button mLoginButton;
    private View mUsernameLayout;
    private View mPasswordLayout;
    private EditText mUsernameView;
    private EditText mPasswordView;
    /**
     * The service is set in onClick just before showLogin, and login and both animation listeners
     * read it without a null check.
     */
    private ApiEnum mApiType;

    /**
     * The flag is true from showLogin until hideLogin, and it decides whether back is consumed
     * here.
     */
    private boolean mIsServiceSelected = false;

    /**
     * These are platform animation durations in milliseconds, read once in onCreate.
     */
    private int mLongDuration;
    private int mMediumDuration;
    private int mShortDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShortDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mMediumDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        mLongDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.getInstance().sendScreenView("LoginFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        mTitle = root.findViewById(R.id.title);
        mServiceContainer = (ViewGroup) root.findViewById(R.id.serviceContainer);
        mLoginForm = root.findViewById(R.id.loginForm);

        mUsernameLayout = root.findViewById(R.id.usernameLayout);
        mPasswordLayout = root.findViewById(R.id.passwordLayout);
        mUsernameView = (EditText) root.findViewById(R.id.usernameView);
        mPasswordView = (EditText) root.findViewById(R.id.passwordView);
        mLoginButton = (Button) root.findViewById(R.id.loginButton);

        mPasswordView.setOnEditorActionListener(this);
        mLoginButton.setOnClickListener(this);

        // Setup the buttons for the services
        List<ApiEnum> list = Arrays.asList(ApiEnum.values());
        // Buttons appear in order of display name, not declaration order. Sorting is allowed
        // because Arrays.asList wraps the array returned by values(), and sorting only swaps
        // elements.
        Collections.sort(list, new ApiComparator());
        for (ApiEnum service : list) {
            // Disabled services get no button at all.
            if (service.isEnabled) {
                generateServiceButton(service);
            }
        }
        return root;
    }

    private void generateServiceButton(ApiEnum service) {
        Drawable icon = getResources().getDrawable(service.iconRes);
        // setCompoundDrawables draws a drawable using its existing bounds, so without setBounds
        // the icon would have zero size.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

        TextView button = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.item_login, mServiceContainer, false);
        button.setText(service.name);

        button.setCompoundDrawables(icon, null, null, null);
        button.setOnClickListener(this);
        // The tag carries the service so that onClick can recover it from the clicked view.
        button.setTag(service);
        mServiceContainer.addView(button);
    }

    @Override
    public void onClick(View clickButton) {
        // Any other view using this listener is a service button, so its tag holds an ApiEnum.
        if (clickButton == mLoginButton) {
            login();
        } else {
            mApiType = (ApiEnum) clickButton.getTag();
            showLogin(clickButton);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's action obeys the same guard as the login button.
        if (mLoginButton.isEnabled()) {
            login();
        }
        // Returning true consumes the editor action even when the button is disabled and nothing
        // happens.
        return true;
    }

    private void login() {
        // This guards against double submission. The button is re-enabled when an
        // OnLoginFailedEvent arrives, or once the OAuth login URL has been opened.
        mLoginButton.setEnabled(false);

        if (mApiType.login == ApiLoginEnum.Oauth) {
            GetOAuthLoginUrlAction action = new GetOAuthLoginUrlAction(mApiType);
            BusHelper.post(action);
        } else {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus can be null, in which case there is no window token to hide the
            // keyboard from.
            if (getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }

            String username = mUsernameView.getText().toString();
            String password = mPasswordView.getText().toString();
            LoginAction loginAction = new LoginAction(mApiType, username, password);
            BusHelper.post(loginAction);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (mIsServiceSelected) {
            hideLogin();
            return true;
        }

        return false;
    }

    private void showLogin(final View clickButton) {
        mIsServiceSelected = true;
        // The chosen button shrinks to its content and stops responding so it reads as a label;
        // hideLogin restores MATCH_PARENT width and clickability for every child.
        clickButton.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        clickButton.setClickable(false);
        mTitle.setVisibility(View.GONE);
        for (int i = 0; i < mServiceContainer.getChildCount(); i++) {
            View child = mServiceContainer.getChildAt(i);
            if (child != clickButton) {
                child.setVisibility(View.GONE);
            }
        }

        // OAuth needs no credentials, so only the login button stays in the form.
        if (mApiType.login == ApiLoginEnum.Oauth) {
            mUsernameLayout.setVisibility(View.GONE);
            mPasswordLayout.setVisibility(View.GONE);
        } else {
            mUsernameLayout.setVisibility(View.VISIBLE);
            mPasswordLayout.setVisibility(View.VISIBLE);
        }

        mLoginForm.setVisibility(View.VISIBLE);
        // The fade-in starts after a long-duration delay and runs for the medium duration. When it
        // ends, non-OAuth logins also get the keyboard for the focused view.
        mLoginForm.animate().alpha(1).setStartDelay(mLongDuration).setDuration(mMediumDuration).setListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mApiType.login != ApiLoginEnum.Oauth) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(getActivity().getCurrentFocus(), 0);
                        }
                    }
                });
    }

    private void hideLogin() {
        mIsServiceSelected = false;
        // animate() reuses the view's animator, so the delay and listener set in showLogin would
        // carry over unless they are reset here.
        mLoginForm.animate().alpha(0).setStartDelay(0).setDuration(mShortDuration).setListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // INVISIBLE rather than GONE keeps the form's space in the layout, and
                        // every service button is shown and made clickable again.
                        mLoginForm.setVisibility(View.INVISIBLE);
                        mTitle.setVisibility(View.VISIBLE);
                        for (int i = 0; i < mServiceContainer.getChildCount(); i++) {
                            View child = mServiceContainer.getChildAt(i);
                            child.setClickable(true);
                            child.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            child.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * A failure shows a toast and re-enables the button so the user can retry.
     */
    public void onEventMainThread(OnLoginFailedEvent event) {
        Toast.makeText(getActivity(), "Login failed", Toast.LENGTH_LONG).show();
        mLoginButton.setEnabled(true);
    }

    public void onEventMainThread(OnOAuthLoginUrlEvent event) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.getUrl()));
        startActivity(intent);
        // A user who comes back without finishing the login can start it again.
        mLoginButton.setEnabled(true);
    }

    /**
     * String.compareTo is case-sensitive, so uppercase letters sort first; for example, "Zeta"
     * comes before "alpha".
     */
    private class ApiComparator implements Comparator<ApiEnum> {
        @Override
        public int compare(ApiEnum lhs, ApiEnum rhs) {
            return lhs.name.compareTo(rhs.name);
        }
    }
}
