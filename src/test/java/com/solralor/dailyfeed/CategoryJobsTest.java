package com.solralor.dailyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.solralor.dailyfeed.activity.MainActivity;
import com.solralor.dailyfeed.api.base.ServiceApiRepositoryBase;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.common.ColorHelper;
import com.solralor.dailyfeed.api.constant.DailyFeed;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.base.ListFragmentBase;
import com.solralor.dailyfeed.business.action.MarkCategoryItemAsReadAction;
import com.solralor.dailyfeed.dialog.ConfirmMarkReadDialog;
import com.solralor.dailyfeed.business.manager.AuthenticationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

public class CategoryJobsTest extends AppTestBase {

    private static final String MORNING_NOTES = "feed/http://notes.example/feed";
    private static final String GADGET_LAB = "feed/http://gadgets.example/feed";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void categoryListShowsCountsHidesReadItemsAndRefreshes() throws Exception {
        open();
        assertEquals(List.of("All articles", "40", "Starred articles", "News", "4", "Tech", "34", "Morning Notes", "2"),
                visibleTexts(topPane().getListView()));

        ServiceApiRepositoryBase service = AuthenticationManager.getInstance().getFeedApi();
        service.markCategoryItemAsRead(MORNING_NOTES);
        clickMenu(activity, R.id.menu_refresh);
        waitFor("the refreshed counts", () -> "0".equals(countOf("Morning Notes")) && "38".equals(countOf("All articles")));

        clickMenu(activity, R.id.menu_show_read_subscriptions);
        waitFor("read feeds hidden", () -> !shows("Morning Notes"));
        assertEquals("34", countOf("Tech"));
        clickMenu(activity, R.id.menu_show_read_subscriptions);
        waitFor("read feeds shown", () -> "0".equals(countOf("Morning Notes")));

        service.markCategoryItemAsRead(GADGET_LAB);
        topPane().onRefresh();
        waitFor("the swipe refresh", () -> "32".equals(countOf("Tech")) && "36".equals(countOf("All articles")));
    }

    @Test
    public void openingACategoryShowsItsFeedsAndColourAndBackReturns() {
        open();

        clickRow("Tech");
        waitFor("the Tech list", () -> visibleTexts(topPane().getListView()).containsAll(List.of("Gadget Lab", "Code Journal")));
        assertFalse(visibleTexts(activity.getWindow().getDecorView()).contains("News"));
        waitFor("the Tech theme", () -> activity.getThemeColor() == ColorHelper.generateColor("Tech"));
        assertEquals("Tech", activity.getSupportActionBar().getTitle().toString());
        assertEquals("34", activity.getSupportActionBar().getSubtitle().toString());

        activity.onBackPressed();
        waitFor("the root list", () -> visibleTexts(activity.getWindow().getDecorView()).contains("News"));
        waitFor("the root theme", () -> activity.getThemeColor() == DailyFeed.ROOT_CATEGORY_COLOR);
        assertEquals("Daily Feed", activity.getSupportActionBar().getTitle().toString());
        assertFalse(visibleTexts(activity.getWindow().getDecorView()).contains("Gadget Lab"));
    }

    @Test
    public void marksAFeedACategoryAndEverythingAsReadAfterConfirming() throws Exception {
        open();
        MarkReadRecorder posted = new MarkReadRecorder();
        BusHelper.register(posted);

        contextMenu("Morning Notes", R.id.menu_mark_read);
        press(dialog(ConfirmMarkReadDialog.class), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(posted.actions.isEmpty());
        assertEquals("2", countOf("Morning Notes"));

        contextMenu("Morning Notes", R.id.menu_mark_read);
        press(dialog(ConfirmMarkReadDialog.class), AlertDialog.BUTTON_POSITIVE);
        waitFor("the feed read", () -> "0".equals(countOf("Morning Notes")) && "38".equals(countOf("All articles")));

        contextMenu("Tech", R.id.menu_mark_read);
        press(dialog(ConfirmMarkReadDialog.class), AlertDialog.BUTTON_POSITIVE);
        waitFor("the category read", () -> "0".equals(countOf("Tech")) && "4".equals(countOf("All articles")));
        Category tree = serviceTree();
        assertEquals(0, find(tree, "Tech").getUnreadCount());
        assertEquals(0, find(tree, "Morning Notes").getUnreadCount());
        assertEquals(4, tree.getUnreadCount());

        clickMenu(activity, R.id.menu_mark_all_read);
        press(dialog(ConfirmMarkReadDialog.class), AlertDialog.BUTTON_POSITIVE);
        waitFor("everything read", () -> "0".equals(countOf("All articles")) && "0".equals(countOf("News")));
        assertEquals(0, serviceTree().getUnreadCount());
        assertEquals(3, posted.actions.size());
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void open() {
        controller = startApp();
        activity = controller.get();
        loginAndWait(activity, "The Old Reader");
    }

    public static class MarkReadRecorder {
        final List<MarkCategoryItemAsReadAction> actions = new CopyOnWriteArrayList<>();

        public void onEvent(MarkCategoryItemAsReadAction action) {
            actions.add(action);
        }
    }

    private Fragment main() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private ListFragmentBase topPane() {
        ListFragmentBase top = null;
        for (Fragment pane : main().getChildFragmentManager().getFragments()) {
            if (pane instanceof ListFragmentBase && !pane.isHidden()) {
                top = (ListFragmentBase) pane;
            }
        }
        return top;
    }

    private boolean shows(String text) {
        return visibleTexts(topPane().getListView()).contains(text);
    }

    private String countOf(String name) {
        List<String> texts = visibleTexts(topPane().getListView());
        int at = texts.indexOf(name);
        return at < 0 || at + 1 >= texts.size() ? null : texts.get(at + 1);
    }

    private View row(String name) {
        ListView list = topPane().getListView();
        View row = findText(list, name);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    private void clickRow(String name) {
        ListView list = topPane().getListView();
        View row = row(name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        waitFor("the pane for " + name, () -> true);
    }

    private void contextMenu(String name, int itemId) {
        row(name).findViewById(R.id.contextButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        waitFor("the dialog", () -> true);
    }

    private <T extends DialogFragment> T dialog(Class<T> type) {
        for (Fragment fragment : main().getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog().isShowing()) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        waitFor("the dialog to close", () -> !dialog.isAdded());
    }

    private static Category serviceTree() throws Exception {
        ServiceApiRepositoryBase api = AuthenticationManager.getInstance().getFeedApi();
        Category root = api.getSubscriptions();
        api.getUnreadCount(root);
        return root;
    }

    private static CategoryItem find(Category category, String name) {
        for (CategoryItem item : category.getItems()) {
            CategoryItem found = name.equals(item.getName()) ? item
                    : item instanceof Category ? find((Category) item, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
