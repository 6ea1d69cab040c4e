package com.solralor.dailyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.solralor.dailyfeed.activity.MainActivity;
import com.solralor.dailyfeed.fragment.LoginFragment;
import com.solralor.dailyfeed.fragment.MainFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginJobsTest extends AppTestBase {

    private View findText(View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void logsInWithPasswordAndShowsTheCategoryList() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor("login screen", () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof LoginFragment);
        View decor = activity.getWindow().getDecorView();
        findText(decor, "The Old Reader").performClick();
        ((EditText) decor.findViewById(R.id.usernameView)).setText("reader@mail.example");
        ((EditText) decor.findViewById(R.id.passwordView)).setText("secret");
        decor.findViewById(R.id.loginButton).performClick();
        waitFor("main screen", () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof MainFragment);
        waitFor("categories", () -> visibleTexts(decor).contains("Tech"));
        System.out.println(visibleTexts(decor));
        controller.pause().stop().destroy();
    }
}
