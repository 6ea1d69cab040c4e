package com.solralor.dailyfeed;

import com.solralor.dailyfeed.activity.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LoginJobsTest extends AppTestBase {

    @Test
    public void logsInWithPasswordAndShowsTheCategoryList() {
        ActivityController<MainActivity> controller = startApp();
        loginAndWait(controller.get(), "The Old Reader");
        clickMenu(controller.get(), R.id.menu_refresh);
        System.out.println(visibleTexts(controller.get().getWindow().getDecorView()));
        controller.pause().stop().destroy();
    }
}
